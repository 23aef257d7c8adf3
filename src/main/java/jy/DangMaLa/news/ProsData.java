package jy.DangMaLa.news;

/**
 * Discount item record with public fields only. price is a float, while unitPrice is kept as text.
 */
public class ProsData {
	
	/** 商品库存*/
	public int index;
	/** 标题*/
	public String title;
	/** 单位价格*/
	public String unitPrice;
	/** 优惠信息 相关商品的  id*/
	public String id;
	/** 优惠信息 相关商品的 图片的url*/
	public String pic;
	public float price;
	/** 优惠信息 相关商品的策略条数*/
	public int salecount;
	/** 优惠信息 优惠来源的网站*/
	public String from;
	/** 优惠信息 完整地址*/
	public String gourl;
	
	/**价格策略中的 单位*/
	public int unit;
	/**价格策略中的 单位名称*/
	public String unitName;
	
	

}
