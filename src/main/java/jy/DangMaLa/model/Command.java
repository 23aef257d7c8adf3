/*
 * Holds a command name and its string parameter map, as passed.
 */
package jy.DangMaLa.model;

import java.util.Map;

public class Command {

    public String commond;
    public Map<String,String> data;

    public Command(String cmd,Map<String,String> params){
        commond=cmd;data=params;
    }
}
