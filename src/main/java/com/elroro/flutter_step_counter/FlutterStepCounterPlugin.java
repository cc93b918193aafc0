/*
 * Bridges a Flutter app to a background step-counting Android service. A method channel starts,
 * stops and queries the service, and an event channel pushes the step count while a listener is
 * attached. Starting the service also binds to it, and the remote interface kept in the connection
 * object is the only source of counts. The stream handler polls that same connection on a timer,
 * so events flow only after startStep has run and the binding has connected, and they stop once
 * stopStep drops the connection.
 */
package com.elroro.flutter_step_counter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.today.step.lib.ISportStepInterface;
import com.today.step.lib.TodayStepService;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Timer;
import java.util.TimerTask;

public class FlutterStepCounterPlugin implements MethodChannel.MethodCallHandler {

  private Context context;
  private StepServiceConnection serviceConnection;
  private StepStreamHandler stepStreamHandler;

  //构造一个私有构造函数，防止被外部调用
  private FlutterStepCounterPlugin(Context context) {
    this.context = context;
    this.stepStreamHandler = new StepStreamHandler();
  }

  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // The application context is kept rather than the registrar's own, so the plugin holds no
    // activity reference for its service calls.
    final FlutterStepCounterPlugin instance = new FlutterStepCounterPlugin(registrar.context().getApplicationContext());
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "flutter_step_counter");
    channel.setMethodCallHandler(instance);
    final EventChannel stepChannel = new EventChannel(registrar.messenger(), "step_change");
    stepChannel.setStreamHandler(instance.stepStreamHandler);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("startStep")) {
      // A repeated startStep reuses the existing connection, starting the service again and
      // binding the same object again rather than making a new one.
      if (serviceConnection == null) {
        serviceConnection = new StepServiceConnection();
      }
      serviceConnection.startStepService(context);
      result.success(null);
    } else if (call.method.equals("stopStep")) {
      if (serviceConnection != null) {
        serviceConnection.stopStepService(context);
        // Clearing the field makes getStep answer an error and makes stream polls send nothing
        // until startStep runs again.
        serviceConnection = null;
      }
      result.success(null);
    } else if (call.method.equals("getStep")) {
      // The step is null in three cases: startStep was never called, the binding has not connected
      // yet, or the remote call failed. All three give the same error reply.
      Integer step = serviceConnection != null && serviceConnection.isStart() ? serviceConnection.getCurrentSportStep() : null;
      if (step != null) {
        result.success(step);
      } else {
        result.error("服务未启动", "服务未启动", "服务未启动");
      }
    } else {
      result.notImplemented();
    }
  }

  private static class StepServiceConnection implements ServiceConnection {

    /**
     * Only the binding callbacks set this field. It is null before the connection is made or after
     * it is lost, which is what isStart reports.
     */
    private ISportStepInterface iSportStepInterface;

    boolean isStart() {
      return iSportStepInterface != null;
    }

    Integer getCurrentSportStep() {
      try {
        return iSportStepInterface.getCurrentTimeSportStep();
      } catch (RemoteException e) {
        e.printStackTrace();
        // A failed remote call gives no count, so getStep answers an error and no event is sent.
        return null;
      }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      iSportStepInterface = ISportStepInterface.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      iSportStepInterface = null;
    }

    private void startStepService(Context context) {
      Intent stepService = new Intent(context, TodayStepService.class);
      // From Android O on, a started background service must be launched as a foreground service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(stepService);
      } else {
        context.startService(stepService);
      }
      // The interface arrives later in onServiceConnected, so a getStep right after startStep can
      // still get the error reply.
      context.bindService(stepService, this, Context.BIND_AUTO_CREATE);
    }

    private void stopStepService(Context context) {
      Intent stepService = new Intent(context, TodayStepService.class);
      context.stopService(stepService);
      context.unbindService(this);
    }
  }

  private class StepStreamHandler implements EventChannel.StreamHandler {

    private EventChannel.EventSink eventSink;
    private Timer timer;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
      eventSink = events;
      // A second listen replaces the old timer, so only one polling task runs at a time.
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      timer = new Timer();
      /*
       * 第一个参数：要执行的代码
       * 第二个参数：首次执行的延迟时间
       * 第三个参数：执行代码的间隔时间
       * */
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Each tick is handed to the main thread, where stopStep, the service connection and
          // onCancel change these fields, and where the engine takes events.
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (serviceConnection != null && serviceConnection.isStart() && eventSink != null) {
                Integer step = serviceConnection.getCurrentSportStep();
                if (step != null) {
                  eventSink.success(step);
                }
              }
            }
          });
        }
      }, 2000, 3000);
    }

    @Override
    public void onCancel(Object arguments) {
      // Cancelling stops further ticks. A tick already posted to the main thread still runs, but
      // it finds eventSink null and sends nothing.
      timer.cancel();
      timer = null;
      if (eventSink != null) {
        eventSink.endOfStream();
        eventSink = null;
      }
    }
  }

}
