package com.mellerix.bhtsdk.touchtrigger;
parcelable TouchTriggerSettings;
