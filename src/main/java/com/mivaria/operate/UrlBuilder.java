/*
 * Assembles one string by chained appends to a single StringBuilder: the constructor seeds it with
 * "sdk" plus a resource-formatted string carrying the game id and client id, each append adds a
 * "-"-prefixed segment, and build returns the text so far.
 */
package com.mivaria.operate;

import com.mivaria.operate.api.TheeOperate;

import java.util.Map;
import java.util.Set;

public class UrlBuilder {

    public StringBuilder buffer;

    public UrlBuilder(){
        buffer = new StringBuilder("sdk"+ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_action_game_key_name"), TheeOperate.getOptions().getGameId(), AppComponents.getInstance().getConfig().basic.clientId));
    }

    /**
     * Entries are joined with & in the map's iteration order and are not escaped; {a=1, b=2} under
     * key p gives -p[a=1&b=2], and an empty map gives -p[].
     */
    public UrlBuilder appendBlock(String key,Map<String,String> params){
        buffer.append("-").append(key).append("[");
        boolean first = true;
        Set<Map.Entry<String,String>> set = params.entrySet();
        for (Map.Entry<String,String>entry : set) {
            if(first){
                first = false;
            }else{
                buffer.append("&");
            }
            buffer.append(entry.getKey()).append("=").append(entry.getValue());
        }
        buffer.append("]");
        return this;
    }

    public UrlBuilder appendTag(String flag){
        buffer.append("-").append(flag);
        return this;
    }

    public UrlBuilder appendPair(String key,String k,String v){
        buffer.append("-").append(key).append("[")
                .append(k).append("=").append(v).append("]");
        return this;
    }

    public String build(){
        return buffer.toString();
    }

}
