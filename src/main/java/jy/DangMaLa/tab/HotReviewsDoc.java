/*
 * Review response whose result is a list of entries, each holding its JSON data array as a list of
 * HotReviews.
 */
package jy.DangMaLa.tab;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HotReviewsDoc {  
	
	  public HotReviewsResult result;  
	  
	  public static final class HotReviewsResult extends ArrayList<HotReviewsData> {  
	  }
	    
	  public static final class HotReviewsData {  
	    
	    @SerializedName("data")  
	    public List<HotReviews> list;  
	  } 
}
