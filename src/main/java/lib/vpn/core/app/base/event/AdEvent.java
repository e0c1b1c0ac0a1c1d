package lib.vpn.core.app.base.event;

/** Something that happened while connected and may call for an ad. */
public abstract class AdEvent {

    /** Runs on the main thread when the dispatcher delivers the event. */
    abstract void deliver(AdEventDispatcher dispatcher);
}
