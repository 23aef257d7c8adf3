/*
 * Wrapper for a comment list response: result is a JSON array whose elements each keep their
 * comments under the data key, mapped here onto the list field.
 */
package jy.DangMaLa.details;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CommentDoc {
    public CommentResult result; 
 
    public static final class CommentResult extends ArrayList<CommentData> {
    }
    
    public static final class CommentData {
        @SerializedName("data")
        public List<Comment> list;
    }
}
