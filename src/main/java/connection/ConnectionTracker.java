/*
 * Records service bindings so that a later unbind can release exactly the connection that was
 * bound. bind first refuses an explicit target whose package has FLAG_STOPPED set. Otherwise it
 * records non-delegating connections in the shared concurrent map before binding, and drops the
 * record if binding fails or throws. unbind looks a recorded connection up, unbinds with the
 * stored value and always removes the entry. DelegatingServiceConnection instances bypass the map
 * in both directions.
 */
package connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import compat.ServiceBinderCompat;

import util.ContextHolder;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import service.DelegatingServiceConnection;

final public class ConnectionTracker
{
   @Nullable
   public static volatile ConnectionTracker instance;
   public static final Object LOCK = new Object();
   /**
    * bind stores each connection as its own value through putIfAbsent, so unbind passes
    * unbindService the object first recorded for that key.
    */
   public ConcurrentHashMap<ServiceConnection, ServiceConnection> bindings = new ConcurrentHashMap<>();

   public final void unbind(Context context, ServiceConnection connection)
   {
      // Only connections that are non-delegating and currently recorded take this path. Any other
      // connection falls through to a direct unbindService call.
      if (!(connection instanceof DelegatingServiceConnection) && bindings.containsKey(connection))
      {
         try
         {
            ServiceConnection bound = bindings.get(connection);
            try
            {
               context.unbindService(bound);
            }
            catch (IllegalArgumentException e)
            {

            }
            catch (IllegalStateException e)
            {

            }
            catch (NoSuchElementException e)
            {

            }
         }
         finally
         {
            // Runs even when unbindService throws something other than the three exceptions
            // swallowed above, so the record never outlives the unbind attempt.
            bindings.remove(connection);
         }
         return;
      }
      try
      {
         context.unbindService(connection);
      }
      catch (IllegalArgumentException e)
      {

      }
      catch (IllegalStateException e)
      {

      }
      catch (NoSuchElementException e)
      {

      }
   }

   public final boolean bind(Context context, String callerName, Intent intent, ServiceConnection connection, int flag, @Nullable Executor executor)
   {
      ComponentName componentName = intent.getComponent();

      // With no explicit component there is no package to inspect, so the stopped check is skipped
      // and the bind goes ahead.
      if (componentName != null)
      {
         String packageName = componentName.getPackageName();
         "com.google.android.gms".equals(packageName);
         boolean stopped;
         try
         {
            ContextHolder cInfo = ContextHolder.of(context);
            stopped = (cInfo.context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0;
         }
         catch (PackageManager.NameNotFoundException e)
         {
            // An unknown package counts as not stopped, so the bind is still attempted.
            stopped = false;
         }
         if (stopped)
         {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
         }
      }

      boolean bound;
      if (!(connection instanceof DelegatingServiceConnection))
      {
         ServiceConnection existing = bindings.putIfAbsent(connection, connection);
         // putIfAbsent returns the value already stored for an equal key. The warning fires only
         // when that value is a different object, so rebinding the very same instance is silent.
         if (existing != null && connection != existing)
         {
            Log.w("ConnectionTracker",
                    String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.",
                            connection, callerName, intent.getAction()));
         }

         boolean succeeded = false;
         try
         {
            // The executor overload is used only on API 29 or later with a non-null executor;
            // otherwise the executor is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && executor != null)
            {
               bound = ServiceBinderCompat.bindWithExecutor(flag, context, intent, connection, executor);
            }
            else
            {
               bound = context.bindService(intent, connection, flag);
            }
            // succeeded is set only after the bind call returns, so an exception leaves it false and
            // the finally block removes the entry.
            succeeded = bound;
         }
         finally
         {
            // drop the tracked binding when binding failed or threw
            if (!succeeded)
            {
               bindings.remove(connection, connection);
            }
         }
      }
      else
      {
         // Delegating connections are bound without a record, matching unbind, which sends them
         // straight to unbindService.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && executor != null)
         {
            bound = ServiceBinderCompat.bindWithExecutor(flag, context, intent, connection, executor);
         }
         else
         {
            bound = context.bindService(intent, connection, flag);
         }
      }
      return bound;
   }
}
