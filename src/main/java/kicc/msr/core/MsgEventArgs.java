/*
 * Event arguments holding a single string, the form MicMsrManager uses for every event it raises.
 */
package kicc.msr.core;

public class MsgEventArgs extends EventArgs
{
    private String message = null;

    public MsgEventArgs(String msg)
    {        
        message = msg;
    }

    public String getMessage()
    {
        return message;
    }
}
