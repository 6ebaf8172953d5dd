// Stand-in for the analytics SDK's game event helper: each call becomes one AppLog.onEventV3 event.
package com.bytedance.applog.game;

import android.os.Bundle;

import com.bytedance.applog.AppLog;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean isSuccess) {
        Bundle b = new Bundle();
        b.putString("method", method);
        b.putBoolean("is_success", isSuccess);
        AppLog.onEventV3("register", b);
    }

    public static void onEventPurchase(String type, String name, String id, int num,
            String channel, String currency, boolean isSuccess, int amount) {
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("name", name);
        b.putString("id", id);
        b.putInt("num", num);
        b.putString("channel", channel);
        b.putString("currency", currency);
        b.putBoolean("is_success", isSuccess);
        b.putInt("amount", amount);
        AppLog.onEventV3("purchase", b);
    }

    public static void onEventCreateGameRole(String roleId) {
        Bundle b = new Bundle();
        b.putString("role_id", roleId);
        AppLog.onEventV3("create_gamerole", b);
    }

    public static void onEventUpdateLevel(int level) {
        Bundle b = new Bundle();
        b.putInt("level", level);
        AppLog.onEventV3("update_level", b);
    }

    public static void onEventQuest(String questId, String questType, String questName,
            int questNo, boolean isSuccess, String description) {
        Bundle b = new Bundle();
        b.putString("quest_id", questId);
        b.putString("quest_type", questType);
        b.putString("quest_name", questName);
        b.putInt("quest_no", questNo);
        b.putBoolean("is_success", isSuccess);
        b.putString("description", description);
        AppLog.onEventV3("quest", b);
    }
}
