/*
 * Reports and creates data keys for the UI. get returns the model's security key type plus,
 * depending on that type, either the private-password question or the encoded custom key. post
 * builds a key from a passphrase, from a file's contents, or with no input, preferring them in
 * that order. It returns only the key's encoding.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class DataKeyRestHandler extends ARestHandler {

    private static final long serialVersionUID = -6398666921780656785L;

    private final Gson gson;

    public DataKeyRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer, true);
        this.gson = new RestJsonBuilder().create();
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        ServiceModel svcModel = app.getModel();
        DataKeyGetResponse response = new DataKeyGetResponse();
        response.securityKeyType = svcModel.getSecurityKeyType();
        // At most one of question and dataKey is filled. PrivatePassword with a question/answer
        // pair gets the question, and CustomKey with an existing key gets the encoded key. Any
        // other case returns just the key type.
        if (SecurityKeyType.PrivatePassword == response.securityKeyType && svcModel.getSecureDataKeyQA() != null) {
            try {
                response.question = svcModel.getSecureDataKeyQA().getQuestion();
            } catch (Base64DecodingException e) {
                // A question that cannot be base64-decoded fails the whole request with a handler
                // error; no partial response is sent.
                throw new HttpHandlerException("Unable to set 'question' field", e);
            }
        } else if (SecurityKeyType.CustomKey == response.securityKeyType && svcModel.dataKeyExists()) {
            response.dataKey = svcModel.getDataKey().encode();
        }
        String json = this.gson.toJson(response);
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException {
        try {
            DataKeyRequest dateKeyRequest = this.gson.fromJson(params.getRawJson(), DataKeyRequest.class);
            DataKey dataKey;
            // A passphrase takes precedence over importFile when both are present. Its UTF-8 bytes
            // are passed through DataKey.extendOrTrim before the key is built from them.
            if (LangUtils.hasValue(dateKeyRequest.passphrase)) {
                byte[] bytes = Utf8.getBytes(dateKeyRequest.passphrase);
                bytes = DataKey.extendOrTrim(bytes, true);
                dataKey = new DataKey(bytes);
            } else if (LangUtils.hasValue(dateKeyRequest.importFile)) {
                // The file is read by the path the client sends. Its whole content, decoded with
                // the platform default charset, is taken as the encoded key. A null or zero-length
                // read is rejected as an empty file.
                byte[] bytes = FileUtility.readBytes(dateKeyRequest.importFile);
                if (bytes != null && bytes.length > 0) {
                    dataKey = new DataKey(new String(bytes));
                } else {
                    throw new BadRequestException("Unable to import data key, file is empty.");
                }
            } else {
                // With neither passphrase nor importFile set, the key comes from DataKey's
                // no-argument constructor.
                dataKey = new DataKey();
            }
            DataKeyGetResponse response = new DataKeyGetResponse();
            response.dataKey = dataKey.encode();
            String responseJson = this.gson.toJson(response);
            return new HttpResponse(responseJson);
        } catch (FileNotFoundException e) {
            throw new BadRequestException("Unable to import data key, file not found. json=" + params, e);
        } catch (IOException e) {
            throw new BadRequestException("Unable to import data key, failed to read file.", e);
        }
    }

    private static final class DataKeyGetResponse extends ARestResponse {
        SecurityKeyType securityKeyType;
        String dataKey;
        String question;
    }

    private static class DataKeyRequest {
        String passphrase;
        String importFile;
    }
}
