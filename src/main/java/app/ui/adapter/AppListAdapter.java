/*
 * Binds a list of installed-app entries (icon, name, on/off toggle) to rows and keeps the
 * caller-supplied selectedPackages set in step with the toggles. Each row reads its AppInfo from
 * apps by position. Tapping the toggle adds or removes that package name from the shared set and
 * asks the listener's activity to update its selection. It then calls notifyDataSetChanged so
 * every visible row is rebound from the set.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.vpn.util.model.AppInfo;
import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.activity.AppListCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * @function: 专业分流模式适配器
 */
public class AppListAdapter extends BaseAdapter {


    /**
     * 已选择的App集合
     */
    public Set<String> selectedPackages;

    /**
     * Only its presence is checked here; on a toggle tap it is cast to AppListCallback to reach
     * that activity's updateSelection.
     */
    public AppListListener listener;
    public List<AppInfo> apps = new ArrayList<>();

    public LayoutInflater inflater;

    public AppListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        // A null apps list counts as empty, so the list shows no rows.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps == null ? null : apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder;
        // Rows are recycled: the holder built on first inflation is stored as the view's tag, so
        // later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_app_list_item, parent, false);
            holder = new AppViewHolder();
            holder.layout = convertView.findViewById(R.id.app_view_layout);
            holder.icon = convertView.findViewById(R.id.app_icon);
            holder.name = convertView.findViewById(R.id.app_name);
            holder.toggle = convertView.findViewById(R.id.app_switch);
            convertView.setTag(holder);
        } else {
            holder = (AppListAdapter.AppViewHolder) convertView.getTag();
        }


        final AppInfo app = apps == null ? null : apps.get(position);

        holder.icon.setImageDrawable(app.icon);
        holder.name.setText(app.appName);



        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // selected is captured for this bind only; notifyDataSetChanged after each tap rebinds the
        // rows, so the captured value is refreshed before the next tap.
        final boolean selected = selectedPackages != null && selectedPackages.contains(app.packageName);
        // 已在集合中的App显示为关闭状态
        holder.toggle.setImageResource(selected ? R.drawable.img_notification_switch_off : R.drawable.img_notification_switch_on);
        holder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the bound state: a package already in the set (selected true) is removed,
                // and one not in it is added.
                boolean value = !selected;
                if (!value) {
                    selectedPackages.remove(app.packageName);
                } else {
                    selectedPackages.add(app.packageName);
                }
                if (listener != null) {
                    ((AppListCallback) listener).activity.updateSelection();
                }
                notifyDataSetChanged();
            }
        });

        return convertView;
    }


    /**
     * App详细信息View的Holder
     */
    public class AppViewHolder {
        public RelativeLayout layout;
        public ImageView icon;
        public TextView name;
        public ImageView toggle;
    }

    /**
     * 当前App被选择时的回调接口
     */
    public interface AppListListener {
    }

}
