/*
 * Hands out integer IDs: one per class name, remembered for reuse, plus a separate running
 * sequence from nextId.
 */
package com.mivaria.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ClassIdRegistry {

    public static final Map<String, Integer> classIds = new ConcurrentHashMap<>();

    public static final AtomicInteger idCounter = new AtomicInteger(0);


    public static int getClassId(Class<?> clazz) {
        String className = clazz.getName();

        synchronized (classIds) {
            // 如果已经注册，返回现有ID
            Integer existingId = classIds.get(className);
            if (existingId != null) {
                return existingId;
            }

            // Names containing PublicEvent map to 0, while other names get (size + 1) * 100 +
            // 1000, so the first entry gets 1100 and the second 1200; entries mapped to 0 still
            // count in the size and push later IDs up.
            int classId = 0;
            if(!className.contains("PublicEvent")){
                classId = (classIds.size() + 1) * 100 + 1000;
            }
            // 注册新ID
            classIds.put(className, classId);
            return classId;
        }
    }

    /**
     * 获取下一个可用ID
     */
    public static int nextId() {
        synchronized (idCounter) {
            // Returns 0 on the first call, then 1, 2 and so on.
            return idCounter.getAndAdd(1);
        }
    }
}
