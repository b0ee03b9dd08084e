package com.mellerix.touchtriggerservice;

import com.mellerix.bhtsdk.touchtrigger.TouchTriggerSettings;

// The TouchTrigger service. Each int answer is -1 for success (isStarted: -2 started, -3 not).
interface ITouchTriggerAPI {
    int getSupportedSdkVersion();
    int start(in Map extras);
    int stop();
    int setSettings(in Map extras);
    int getSettings(out List<TouchTriggerSettings> settings);
    int isStarted();
}
