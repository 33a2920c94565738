package app.veldato;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SyncTrigger {
    SessionStart,
    ConfigSynced,
    ConnectivityAvailable;

    /**
     * Built once from values(), so getEntries returns the same shared list every call.
     */
    private static final EnumEntries<SyncTrigger> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<SyncTrigger> getEntries() {
        return ENTRIES;
    }
}
