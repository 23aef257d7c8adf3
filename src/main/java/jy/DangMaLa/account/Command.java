/*
 * Pairs a command name with string parameters, which Utils.getParams turns into request
 * parameters.
 */
package jy.DangMaLa.account;

import java.util.Map;

public class Command {

    public String commond;
    public Map<String, String> data;

    public Command(String commond, Map<String, String> data) {
        this.commond = commond;
        this.data = data;
    }
}
