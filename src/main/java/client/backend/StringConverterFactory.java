package client.backend;

import app.cache.notify.ByteUtils;

import app.key.FunctionCode;
import app.key.MksName;
import app.key.PaddedMksName;

import j.u;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Converts key types into request string values. Only exact type matches are handled; other types,
 * including subclasses, fall through to super.
 */
public class StringConverterFactory extends j.h_2.a {

    /**
     * The function code's bytes are rendered as hex.
     */
    private static String convertToString(final FunctionCode functionCode) {
        return ByteUtils.toHexString(functionCode.getCode());
    }

    @Override
    public j.h_2<?, String> e(final Type type, final Annotation[] annotations, final u retrofit) {
        if (type.equals(PaddedMksName.class)) {
            return PaddedMksName::getRawName;
        } else if (type.equals(MksName.class)) {
            return MksName::getName;
        } else if (type.equals(FunctionCode.class)) {
            return StringConverterFactory::convertToString;
        }

        return super.e(type, annotations, retrofit);
    }
}
