/*
 * Runs as a system-bound notification listener and forwards notifications from a few matched
 * packages to Flutter through the static eventSink, which NotificationPlugin sets in onListen and
 * clears in onCancel, and onDestroy also clears. A matched notification becomes a list of [label,
 * title, text]: ticker text fills the third slot with an empty title; otherwise getNotiInfo pulls
 * title and text from extras or, failing that, from the content view by reflection. Notifications
 * from other packages, and all notifications while the sink is null, produce no event.
 */
package com.bf.notificationplugin;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

import io.flutter.plugin.common.EventChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
    /**
     * Static because the system creates the service instance, which the plugin cannot reach; null
     * means no Dart listener.
     */
    static public EventChannel.EventSink eventSink;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        List<Object> mDatas = new ArrayList<Object>();
        String packageName = sbn.getPackageName();
        Log.e("ZYC", "packageName=" + packageName);
        String senderStr = "";
        if (eventSink != null) {
            // contains rather than equals, so any package whose name includes one of these
            // substrings also matches.
            if (packageName.contains("com.tencent.mobileqq") ||
                    packageName.contains("com.tencent.tim")) {
                senderStr = "QQ";
            } else if (packageName.contains("com.tencent.mm")) {
                senderStr = "WeiXin";
            } else if (packageName.contains("com.android.mms")) {
                senderStr = "SMS";
            } else {
                // Unmatched packages send nothing.
                return;
            }

            // Ticker text takes priority; the title slot is then sent empty.
            if (sbn.getNotification().tickerText != null) {
                mDatas.add(senderStr);
                mDatas.add("");
                mDatas.add(sbn.getNotification().tickerText.toString());
                Log.e("ZYC", "tickerText=" + sbn.getNotification().tickerText.toString());
            } else {

                Map<String, Object> map = getNotiInfo(sbn.getNotification());
                String infoStr = "";
                String titleStr = "";
                // A null map, from no extras or content view or a reflection failure, still sends
                // the label with empty title and text.
                if (map != null) {
                    infoStr = (String) map.get("text");
                    if (infoStr == null) {
                        infoStr = "";
                    }
                    titleStr = (String) map.get("title");
                    if (titleStr == null) {
                        titleStr = "";
                    }
                    Log.e("ZYC", "map=" + map.toString());
                } else {
                    Log.e("ZYC", "map==null");
                }

                mDatas.add(senderStr);
                mDatas.add(titleStr);
                mDatas.add(infoStr);
            }

            eventSink.success(mDatas);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        Log.e("ZYC", "onNotificationRemoved");
    }


    // Reads title and text from the notification's extras, which builders fill from API 19, else
    // from its RemoteViews actions via reflection
    private Map<String, Object> getNotiInfo(Notification notification) {
        if (notification == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence info = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Extras with neither value fall through to the content-view path.
            if (title != null || info != null) {
                Map<String, Object> text = new HashMap<String, Object>();
                // Objects.toString with a null default keeps a missing value null, which the
                // caller turns into an empty string.
                text.put("title", Objects.toString(title, null));
                text.put("text", Objects.toString(info, null));
                return text;
            }
        }
        RemoteViews views = notification.contentView;
        if (views == null) return null;
        Class viewsClass = views.getClass();
        Map<String, Object> text = null;
        try {
            text = new HashMap<String, Object>();
            Field outerFields[] = viewsClass.getDeclaredFields();
            for (int i = 0; i < outerFields.length; i++) {
                // Only the field named mActions is read; every other declared field is skipped.
                if (!outerFields[i].getName().equals("mActions")) continue;
                outerFields[i].setAccessible(true);

                @SuppressWarnings("unchecked")
                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(views);
                int index = 0;
                for (Object action : actions) {
                    // Only the action class's own declared fields are searched, so inherited type
                    // or value fields leave these null.
                    Field innerFields[] = action.getClass().getDeclaredFields();
                    Object value = null;
                    Integer type = null;
                    for (Field field : innerFields) {
                        field.setAccessible(true);
                        if (field.getName().equals("value")) {
                            value = field.get(action);
                        } else if (field.getName().equals("type")) {
                            type = field.getInt(action);
                        }
                    }
                    // index counts only matching actions. For example, three matches give "title",
                    // "text" and the key "2".
                    if (type != null && (type == 9 || type == 10)) {
                        if (index == 0) {
                            // A null value becomes "" for title and text but stays null for
                            // numbered keys.
                            text.put("title", value != null ? value.toString() : "");
                        } else if (index == 1) {
                            text.put("text", value != null ? value.toString() : "");
                        } else {
                            text.put(Integer.toString(index), value != null ? value.toString() : null);
                        }
                        index++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Can be empty when no mActions field or no matching action is found; the caller then
        // sends empty strings.
        return text;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the sink stops further events, both from notifications and from the plugin's
        // ringing-call listener.
        eventSink = null;
    }
}
