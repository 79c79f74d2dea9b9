package app.core;

import mojo.Base;
import mojo.Platform;

import proguard.annotation.Keep;

/**
 * Defers an event: dispatchEventLater stores a dispatcher, an event id and a payload in a task and
 * passes it to Platform.addPending, and run forwards them to dispatchEvent.
 */
public final class PendingEvent extends Base
{
  public mojo.EventDispatcher dispatcher;
  public int eventId;
  public Object payload;

  @Keep
  public static void dispatchEventLater( mojo.EventDispatcher dispatcher, int eventId, Object payload )
  {
    PendingEvent task = new PendingEvent();
    task.dispatcher = dispatcher;
    task.eventId = eventId;
    task.payload = payload;
    Platform.addPending( task );
  }

  @Override
  public final void run()
  {
    dispatcher.dispatchEvent( eventId, payload );
  }
}
