/*
 * Base for REST response bodies: addError wraps each given enum in a CPErrors.Error and adds it to
 * a shared error set.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;

import java.util.HashSet;
import java.util.Set;

abstract class ARestResponse {
    protected Set<CPErrors.Error> errors;

    ARestResponse() {
        super();
        this.errors = new HashSet<CPErrors.Error>();
    }

    protected void addError(final Enum<?>... errors) {
        for (final Enum<?> e : errors) {
            this.errors.add(new CPErrors.Error(e));
        }
    }
}
