/*
 * Parses an evaluation summary: the good, bad and ordinary review counts as trimmed strings, then
 * the "evaluations" array, with each element handled by CustomerEvaluationItemParser through a
 * GroupParser.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.CustomerEvaluation;
import com.dormeno.client.utils.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CustomerEvaluationParser
 * 
 */
public class CustomerEvaluationParser implements Parser<CustomerEvaluation> {

    public CustomerEvaluationParser() {
    }

    @Override
    public CustomerEvaluation parse(JSONObject jObject) throws GongliException {
        CustomerEvaluation obj = new CustomerEvaluation();

        try {
            obj.praise = CommUtil.trimNull(jObject.getString("good")); // 好评数
            obj.badReview = CommUtil.trimNull(jObject.getString("bad")); // 差评数目
            // Any missing count jumps to the catch, and the evaluations list is then left
            // unparsed.
            obj.general = CommUtil.trimNull(jObject.getString("oridinary")); // 中评数目

            obj.customerEvaluationItems = new GroupParser(
                    new CustomerEvaluationItemParser(), "evaluations")
                    .parse(jObject);

        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }
        return obj;
    }

}
