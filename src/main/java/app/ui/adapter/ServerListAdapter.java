/*
 * Base adapter that renders ServerNode rows with a country flag, a localized country name, an
 * optional area label and a five-level signal icon. The owning fragment fills servers and sets
 * referenceTime before notifying the list. getView derives each row's signal level from
 * VpnUtils.computeScaledValue, using the node's randomPing, its load and that referenceTime. It
 * also reads the shared VpnManager.instance to compare each row with the current connection's node
 * in manual selection mode.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.vpn.manager.VpnManager;
import app.vpn.manager.model.ConnectionInfo;
import app.vpn.manager.model.ServerNode;
import app.vpn.util.VpnUtils;
import com.garvira.skappmaster.fastvpn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @function: 服务器列表适配器
 */
public abstract class ServerListAdapter extends BaseAdapter {
    /**
     * Backing list, created empty in the constructor; the fragment clears and refills it in place
     * rather than replacing it.
     */
    public List<ServerNode> servers;
    public LayoutInflater inflater;
    public VpnManager vpnManager;
    public Context context;
    public ServerClickListener listener;

    /**
     * 列表数据刷新时的参考时间，未设置时使用固定的默认值
     */
    public long referenceTime;



    public ServerListAdapter(Context context) {
        this.vpnManager = VpnManager.instance;
        this.context = context;
        inflater = LayoutInflater.from(context);
        servers = new ArrayList<>();
    }

    @Override
    public int getCount() {

        Log.e("kkkkkkkkkkkkkkk", "..............FreeServersAdapter.....f1454e.....111......" + servers.size());
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServerViewHolder holder;
        Resources resources = context.getResources();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_services_item, parent, false);

            holder = new ServerViewHolder();
            holder.layout = convertView.findViewById(R.id.item_layout);
            holder.flagIcon = convertView.findViewById(R.id.img_country);
            holder.countryName = convertView.findViewById(R.id.tv_country);
            holder.areaName = convertView.findViewById(R.id.tv_area);
            holder.signalIcon = convertView.findViewById(R.id.img_signal);
            holder.vipLabel = convertView.findViewById(R.id.tv_vip);
            convertView.setTag(holder);
        } else {
            holder = (ServerViewHolder) convertView.getTag();
        }

        final ServerNode server = servers.get(position);

        // 国家的ISO代码
        final String countryCode = server.countryCode;

        // Looks up a drawable named flag_ plus the lower-cased code, so "US" gives flag_us.
        // Locale.US keeps the lower-casing independent of the device locale, and getIdentifier
        // yields 0 when no such drawable exists.
        int imageId = resources.getIdentifier("flag_" + countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName());
        holder.flagIcon.setImageResource(imageId);

        final String areaName = server.area;
        if (TextUtils.isEmpty(areaName)) {
            VpnUtils.hideView(holder.areaName);
        } else {
            holder.areaName.setText(areaName);
            VpnUtils.showView(holder.areaName);
        }

        try {
            // Shows the country name in the device's default language, so code "DE" reads
            // "Germany" on an English device; any failure falls back to the raw code.
            holder.countryName.setText(new Locale("", countryCode).getDisplayCountry());
        } catch (Throwable e) {
            holder.countryName.setText(countryCode);
        }

        // A zero referenceTime means the fragment has not set one, so a fixed default is used.
        // Storing it in the field keeps it for the later rows.
        if (referenceTime == 0) {
            referenceTime = 1512259200220L;
        }

        ImageView signal = holder.signalIcon;
        float value = VpnUtils.computeScaledValue(server.randomPing, server.load, referenceTime);

        // A lower value gives a better icon. For example, 250 falls in (170, 300] and shows
        // img_signal04, and 1000 passes the fourth test and shows img_signal02. Values of 0 or
        // below, and values above 1450, fall through to img_signal01.
        if (value > 0 && value <= 170.0F) {
            signal.setImageResource(R.drawable.img_signal05);
        } else if (value > 170.0F && value <= 300.0F) {
            signal.setImageResource(R.drawable.img_signal04);
        } else if (value > 300.0F && value <= 570.0F) {
            signal.setImageResource(R.drawable.img_signal03);
        } else if (!(value <= 570.0F) && !(value > 1450.0F)) {
            signal.setImageResource(R.drawable.img_signal02);
        } else {
            signal.setImageResource(R.drawable.img_signal01);
        }


        ConnectionInfo connection = vpnManager.mCurServer;
        final boolean matchService;


        // No match is possible when there is no current node, when the current node is VIP, or
        // when selectMode is 0 (automatic choice).
        if (connection == null || connection.node == null || connection.node.vip || vpnManager.selectMode == 0) {
            matchService = false;
        } else {
            // 选中服务器的国家代码相同
            boolean matchCountry = TextUtils.equals(connection.node.countryCode, countryCode);
            // 是否都是VIP组
            boolean matchVip = connection.node.vip == server.vip;
            // 有特定地区时地区应相同，地区不存在时，地区不应存在
            boolean matchArea = !TextUtils.isEmpty(connection.node.area) ? TextUtils.equals(connection.node.area, areaName) : (TextUtils.isEmpty(areaName));

            // Example: a current non-VIP node with country "DE" and no area matches a non-VIP "DE"
            // row without an area. It does not match a "DE" row that has an area, or any VIP row.
            matchService = matchCountry && matchVip && matchArea;
        }

        if (matchService && listener != null) {
            // 监听器未对当前选中的服务器做额外处理
        }

        return convertView;
    }


    public class ServerViewHolder {
        public RelativeLayout layout;
        public ImageView flagIcon;
        public TextView countryName;
        public TextView areaName;
        public ImageView signalIcon;
        public TextView vipLabel;
    }

    public interface ServerClickListener {
    }
}
