/*
 * Declares an empty class with no fields or methods, so its instances carry no data.
 */
package jy.DangMaLa.userinfo;

public class ProductAddSelsetEvent {

}
