/*
 * Public-field holder for one package entry; it has no behaviour of its own.
 */
package jy.DangMaLa.userinfo;

public class PackageChildInfo {

    public int classid;
    public int isbuy;
    public int isdel;
    public String classname;
	public String intro;
	public int id;


}
