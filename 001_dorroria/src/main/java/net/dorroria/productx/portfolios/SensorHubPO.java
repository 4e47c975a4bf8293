/*
 * Holds a sensor hub entry read from JSON: title, description, object type, and three endpoints
 * (general, WMS and SensorThings). populateFromJSON sets only the fields whose keys are present
 * and leaves the others at their previous values. The setters let callers replace the endpoints
 * and object id afterwards. Unlike RegistryObjectPO, the object type is kept as the raw string
 * rather than mapped to an enum.
 */
package net.dorroria.productx.portfolios;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorHubPO extends PortfolioObject 
{
    private String description;
    private String endpoint;
    private String registryObjectType;
    private String title;
    private String wmsEndpoint;
    private String sensorThingsEndpoint;
    private Integer objectId;
    
    private static final String WMS_ENDPOINT = "wmsEndpoint";
    private static final String ENDPOINT = "endpoint";
    /**
     * The JSON key differs from the field name: it reads sensorThingEndpoint, with no s after
     * Thing.
     */
    private static final String SENSOR_THINGS_ENDPOINT = "sensorThingEndpoint";
    private static final String DESCRIPTION_KEY = "description";
    /**
     * Read from objectType, not the regObjType key that RegistryObjectPO uses.
     */
    private static final String REG_OBJ_TYPE = "objectType";
    private static final String OBJECT_ID = "objectid";
    private static final String TITLE_KEY = "title";

    @ScriptCallable
    public String getDescription() 
    {
        return description;
    }


    public String getRegistryObjectType() 
    {
        return registryObjectType;
    }

    @ScriptCallable
    public String getTitle() 
    {
        return title;
    }

    
    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException 
    {
        if (obj.has(WMS_ENDPOINT)) 
        {
            wmsEndpoint = obj.getString(WMS_ENDPOINT);

        }
        
        if (obj.has(ENDPOINT)) 
        {
            endpoint = obj.getString(ENDPOINT);
        }

        if (obj.has(SENSOR_THINGS_ENDPOINT)) 
        {
            sensorThingsEndpoint = obj.getString(SENSOR_THINGS_ENDPOINT);
        }
        if (obj.has(DESCRIPTION_KEY)) 
        {
            description = obj.getString(DESCRIPTION_KEY);
        }

        // getInt throws JSONException when the value cannot be read as an integer. Fields parsed
        // before this point stay set.
        if (obj.has(OBJECT_ID)) 
        {
            setObjectId(obj.getInt(OBJECT_ID));
        }

        if (obj.has(TITLE_KEY)) 
        {
            title = obj.getString(TITLE_KEY);
        }
        
        if (obj.has(REG_OBJ_TYPE)) 
        {
            registryObjectType = obj.getString(REG_OBJ_TYPE);
        }
        
    }


    public String getWmsEndpoint() 
    {
        return wmsEndpoint;
    }


    public void setWmsEndpoint(String wmsEndpoint) 
    {
        this.wmsEndpoint = wmsEndpoint;
    }


    public String getEndpoint() 
    {
        return endpoint;
    }


    public void setEndpoint(String endpoint) 
    {
        this.endpoint = endpoint;
    }


    public String getSensorThingsEndpoint() 
    {
        return sensorThingsEndpoint;
    }


    public void setSensorThingsEndpoint(String sensorThingsEndpoint) 
    {
        this.sensorThingsEndpoint = sensorThingsEndpoint;
    }


    public Integer getObjectId() 
    {
        return objectId;
    }


    public void setObjectId(Integer objectId) 
    {
        this.objectId = objectId;
    }


}
