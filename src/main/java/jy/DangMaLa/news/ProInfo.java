package jy.DangMaLa.news;

/**
 * Product record with public fields only and no behaviour.
 */
public class ProInfo {
	
	public int id;
	/**品类*/
	public String models;
	/**商品名称*/
	public String proname;
	public String searchkey;
	/** 品牌名称*/
	public String brandname;
	public String brandeng;
	/**品牌图标*/
	public String iconpic;
	/** 销量*/
	public int buycount;
	/**分值*/
	public int score;
	/**价格*/
	public String avg;

}
