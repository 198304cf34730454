/*
 * Server reply to a save request, holding an error message and the workout record the server
 * returns.
 */
package com.actions.earphonesports.data.history;

public class SaveDataReturnFromServer {

    public String errorMessage;
    public HistorySportsData sportsdata;

    @Override
    public String toString() {
        return "SaveDataReturnFromServer{" +
                "errorMessage='" + errorMessage + '\'' +
                ", sportsdata=" + sportsdata +
                '}';
    }

}
