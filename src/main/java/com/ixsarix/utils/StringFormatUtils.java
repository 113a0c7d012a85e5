package com.ixsarix.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;

/*************************
 * Summary : Utility methods related to String formatting.
*************************/
public class StringFormatUtils {
   
    /**
     * Formats string where String contains single digit place holders of following format {[0-9]}
     * e.g. "{5} Line {1} Of {0} {1} Line"
     * 
     * @param source - String to apply formatting on
     * @return formatted String.
     */
    public static String formatPlaceholders(String source,String[] params) {
       
        // Only single-digit placeholders work, "{0}" to "{9}". Given "{1}-{0}" and {"a","b"}, the
        // result is "b-a". A null params returns the source unchanged.
        int prevIndex = 0;
        int currentIndex = 0;
        int prev = 0;
       
        try {
            if(params != null) {
               
                StringBuffer sb = new StringBuffer(100);
                prevIndex = source.indexOf('{');
                while(prevIndex != -1) {
                   
                    sb.append(source.substring(prev,prevIndex)); //append first previous part.
                   
                    // placeholder is assumed to be "{d}", so '}' is two characters ahead
                    currentIndex = prevIndex + 2;
                    try {
                        // A digit with no matching param keeps the placeholder text. A non-digit
                        // after '{' drops three characters. A '{' too near the end falls into the
                        // outer catch, and the original string is returned.
                        int index = Integer.parseInt(source.substring(prevIndex + 1, currentIndex));
                        sb.append(params[index]);
                    }catch(IndexOutOfBoundsException ie) {
                        //if array param index does not exist, we have an argument mismatch.
                        //In this case the placeholder is kept as it is.
                        sb.append(source.substring(prevIndex,currentIndex + 1));
                    }catch(NumberFormatException ne) {
                        //If parsing fails the placeholder is dropped
                    }
                    // Skips the closing brace, which is assumed without checking.
                    prev = currentIndex + 1;
                   
                    //This is for passing over first character until end of string
                    prevIndex = source.indexOf('{',prevIndex + 1);
                }
               
                //append last part.
                sb.append(source.substring(prev,source.length()));
               
                if (DebugLog.isLoggable("StringUtils", Log.DEBUG)) {
                	DebugLog.debug("StringUtils", "Final String: " + sb.toString());
                }
               
                source = sb.toString();
               
            }
           
        }catch(Exception e) {
        	DebugLog.debugThrowable("StringUtils", "Exception", e);
            // do nothing. Return original String
            return source;
        }
       
        return source;
    }

    /**
     * Text between pairs of "_b_" markers is shown in bold, and the markers are removed. For
     * "a_b_bold_b_c", "bold" covers offsets 1 to 5 of "aboldc". An unpaired final marker leaves
     * its text plain.
     */
    public static void setBoldSpans(TextView bodyView, String bodyText) {

        int count = 0;
        StringBuilder excludedTags = new StringBuilder(bodyText.length());
        String[] splittedText = bodyText.split("_b_");
        int[] tagStartPos = new int[splittedText.length]; //well upper bound.

        for (String part : splittedText) {
            ++count;
            if (count % 2 == 0) { //Tags are at part index 2n, 2n+1
                // Odd-numbered parts are bold. Their start and end offsets are stored in adjacent
                // slots, which the array size allows.
                tagStartPos[count - 2] = excludedTags.length();
                tagStartPos[count - 1] = excludedTags.length() + part.length();
            }
            excludedTags.append(part);
        }

        bodyView.setText(excludedTags.toString(), TextView.BufferType.SPANNABLE);
        // The SPANNABLE buffer type guarantees getText returns a Spannable, so the cast holds.
        Spannable boldCapsule = (Spannable)bodyView.getText();

        for (int i=0;i<tagStartPos.length;i+=2) {
            if (i+1 < tagStartPos.length) {
                boldCapsule.setSpan(new StyleSpan(Typeface.BOLD), tagStartPos[i], tagStartPos[i+1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
            }
        }
    }

	public static String bytesToString(byte[] value) {
		String text = null;
		
		try {
			if (null == value) {
				text = "";
			} else {
				// A null array gives an empty string rather than null.
				text = new String(value, "UTF-8");
			}
			
		} catch (Exception e) {
			// Falls back to the platform default charset if UTF-8 decoding throws.
			text = new String(value);
		}
		
		return text;
	}
	
}
