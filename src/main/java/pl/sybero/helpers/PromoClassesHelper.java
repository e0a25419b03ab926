/*
 * Filters a JSON array down to the objects whose "nazwa" value contains one of the listed class
 * labels as a whitespace-separated token. Any failure, such as a missing key, makes the whole
 * result null.
 */
package pl.sybero.helpers;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoClassesHelper {

    private static final String[] PROMO_CLASSES = {"A+", "B", "C", "D"};

    public static JSONArray getPromoClassesOnly(JSONArray json){
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            int length = json.length();
            for(int i = 0; i < length; i++){
                JSONObject singleClass = json.getJSONObject(i);

                // Matching is by exact token: "Class A+" qualifies, but "A" or "B+" alone does
                // not. The break adds each object at most once.
                List<String> name = Arrays.asList(singleClass.getString("nazwa").split("\\s"));
                for(String promoClass : PROMO_CLASSES){
                    if(name.contains(promoClass)){
                        jsonArray.put(singleClass);
                        break;
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            jsonArray = null;
        }
        return jsonArray;
    }
}
