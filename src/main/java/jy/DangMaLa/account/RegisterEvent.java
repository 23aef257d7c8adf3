/*
 * Immutable event carrying whether a registration happened, fixed in the constructor.
 */
package jy.DangMaLa.account;

public class RegisterEvent {
    private boolean isRegister;

    public RegisterEvent(boolean register){
        isRegister = register;
    }

    public boolean isRegister(){
        return isRegister;
    }
}
