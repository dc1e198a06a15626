/*
 * Callback interface that takes an event's sender and its EventArgs-derived arguments.
 */
package kicc.msr.core;

public interface IEventHandler<TEventArgs extends EventArgs>
{
    void eventReceived(Object sender, TEventArgs args);
}
