// Stand-in: the payment driver's operation result callback, as SberbankUposPlugin implements it.
package ru.sberbank.uposnative;

interface UposTspClientCallbackListener {
    void onTransactionResponse(int transactionCode, String mapResponse);
}
