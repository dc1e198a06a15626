/*
 * Empty base class that bounds the argument type IEventHandler receives.
 */
package kicc.msr.core;

public class EventArgs
{
}
