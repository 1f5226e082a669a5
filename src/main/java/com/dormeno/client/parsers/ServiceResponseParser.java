/*
 * Wraps a worker, parsed from the whole response object, into a ServiceResponseInfo. No fields are
 * read here beyond those WorkerInfoParser reads.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.ServiceResponseInfo;

import org.json.JSONObject;

/**
 * ServiceResponseParser
 * 
 */
public class ServiceResponseParser implements Parser<ServiceResponseInfo> {

    @Override
    public ServiceResponseInfo parse(JSONObject jObject) throws GongliException {
        ServiceResponseInfo obj = new ServiceResponseInfo();

        obj.worker = new WorkerInfoParser().parse(jObject);

        return obj;
    }

}
