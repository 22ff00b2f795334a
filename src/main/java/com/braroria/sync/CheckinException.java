/*
 * Checked exception carrying a checkin status type and message, both exposed as public final
 * fields.
 */
package com.braroria.sync;

import com.braroria.rpc.dm.CheckinStatusType;

public class CheckinException extends Exception {
    public final CheckinStatusType status;
    public final String message;
    
    public CheckinException(CheckinStatusType status, String message) {
        super(message);
        this.status = status;
        this.message = message;
    }
}
