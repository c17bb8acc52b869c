/*
 * A static registry that maps processor type names to IProcessor classes, filled with the built-in
 * types when the class is first initialised. newProcessor creates a fresh instance by reflection.
 * If construction throws, it logs the error and returns null. An unregistered type also gives
 * null, which ProcessorDefinition treats as having no processor.
 */
package com.alvator.data2.datasource.processor;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.datasource.processor.attributes.AttributesProcessor;
import com.alvator.data2.datasource.processor.debug.DebugProcessor;
import com.alvator.data2.datasource.processor.invertdata.InvertDataProcessor;
import com.alvator.data2.datasource.processor.javascript.JavaScriptProcessor;
import com.alvator.data2.datasource.processor.map.MapFieldProcessor;
import com.alvator.data2.datasource.processor.remdup.RemoveDuplicatesProcessor;
import com.alvator.data2.datasource.processor.sql.SQLProcessor;
import com.alvator.data2.datasource.processor.trim.TrimProcessor;
import com.alvator.data2.datasource.processor.validation.ValidationProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessorRegistry {

    /**
     * A null class is ignored. Registering a type that already exists replaces its map entry,
     * while the list keeps both classes.
     */
    public static void register(String type, Class<? extends IProcessor> cl) {
        if (cl != null) {
            m_Processors.add(cl);
        }
        if (cl != null) {
            m_ProcessorMap.put(type, cl);
        }
    }
    
    public static IProcessor newProcessor(String type) {
        Class<? extends IProcessor> cl = m_ProcessorMap.get(type);
        if (cl != null) {
            try {
                // Uses the class's no-argument constructor. Any exception is caught below, so
                // callers only ever see null.
                return cl.newInstance();
            } catch (Exception e) {
                m_Log.error("Can't load processor for \""+type+"\" : "+cl.getName()+" : "+e, e);
            }
        }
        return null;
    }

    /**
     * These fields are declared above the static block, so they are initialised before the
     * built-in registrations run. If the block came first, register would use null collections.
     */
    private static List<Class<? extends IProcessor>> m_Processors = new ArrayList<Class<? extends IProcessor>>();
    private static Map<String,Class<? extends IProcessor>> m_ProcessorMap = new HashMap<String,Class<? extends IProcessor>>();
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ProcessorRegistry.class);
    
    static {
        register("InvertData",InvertDataProcessor.class);
        register("RemoveDuplicates",RemoveDuplicatesProcessor.class);
        register("JavaScript",JavaScriptProcessor.class);
        register("SQL",SQLProcessor.class);
        register("Debug",DebugProcessor.class);
        register("Attributes",AttributesProcessor.class);
        register("Trim",TrimProcessor.class);
        register("Validation",ValidationProcessor.class);
        // This type is registered under the processor's own NAME constant, so the saved type must
        // match that constant.
        register(MapFieldProcessor.NAME,MapFieldProcessor.class);
    }
    
}
