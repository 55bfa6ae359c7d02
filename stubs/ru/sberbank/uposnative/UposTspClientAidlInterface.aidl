// Stand-in: the payment driver app's AIDL interface, only the members SberbankUposPlugin calls.
package ru.sberbank.uposnative;

import ru.sberbank.uposnative.UposLoggerCallbackListener;
import ru.sberbank.uposnative.UposTspClientCallbackListener;

interface UposTspClientAidlInterface {
    void doSomething(String json);
    void registerUposClientCallbackListener(UposTspClientCallbackListener listener);
    void unregisterUposClientCallbackListener(UposTspClientCallbackListener listener);
    void abortTransaction();
    void getApplicationLog(UposLoggerCallbackListener listener);
}
