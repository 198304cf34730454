/*
 * Server reply to an account request, holding an error message and the user id record; toString is
 * for logging.
 */
package com.actions.earphonesports.data.history;

public class AccountDataReturnFromServer {

    public String errorMessage;
    public UserId user;

    @Override
    public String toString() {
        return "AccountDataReturnFromServer{" +
                "errorMessage='" + errorMessage + '\'' +
                ", user=" + user +
                '}';
    }
}
