package kicc.msr.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 이벤트 핸들러 목록. raiseEvent 는 등록된 핸들러 모두에게 같은 sender / args 를 넘긴다.
 * 리더 스레드에서 올리고 화면 쪽에서 해제하므로 목록은 복사 후 쓰기 방식으로 둔다.
 */
public class CustomEvent<T extends EventArgs>
{
    private final CopyOnWriteArrayList<IEventHandler<T>> handlers = new CopyOnWriteArrayList<IEventHandler<T>>();

    public void addEventHandler(IEventHandler<T> handler)
    {
        handlers.add(handler);
    }

    public void removeEventHandler(IEventHandler<T> handler)
    {
        handlers.remove(handler);
    }

    public void raiseEvent(Object sender, T args)
    {
        for (IEventHandler<T> handler : handlers)
        {
            handler.eventReceived(sender, args);
        }
    }
}
