// Stand-in: the payment driver's log line callback, as SberbankUposPlugin implements it.
package ru.sberbank.uposnative;

interface UposLoggerCallbackListener {
    void onApplicationLog(String line);
}
