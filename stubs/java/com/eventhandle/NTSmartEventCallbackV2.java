// Stand-in for the vendor player SDK's event callback interface (com.eventhandle).
package com.eventhandle;

public interface NTSmartEventCallbackV2 {
    void onNTSmartEventCallbackV2(long handle, int id, long param1, long param2, String param3, String param4, Object param5);
}
