/*
 * Wrapper for a post detail response: result is an array whose elements each hold one FeedDetail
 * under data.
 */
package jy.DangMaLa.details;

import java.util.ArrayList;

public class FeedDetailDoc {
    public FeedDetailResult result; 
 
    public static final class FeedDetailResult extends ArrayList<FeedDetailData> {
    }
    
    public static final class FeedDetailData {
        public FeedDetail data;
    }
}
