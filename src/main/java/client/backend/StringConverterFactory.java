/*
 * Tells Retrofit how to turn three key types into request strings when they are used as @Path,
 * @Query or similar parameters; every other type falls through to the default handling.
 */
package client.backend;

import app.cache.notify.ByteUtils;

import app.key.FunctionCode;
import app.key.MksName;
import app.key.PaddedMksName;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public class StringConverterFactory extends Converter.Factory {

    private static String convertToString(final FunctionCode functionCode) {
        return ByteUtils.toHexString(functionCode.getCode());
    }

    @Override
    public Converter<?, String> stringConverter(final Type type, final Annotation[] annotations, final Retrofit retrofit) {
        // Types are matched by exact class, so a subclass of one of these types falls through to
        // super.
        if (type.equals(PaddedMksName.class)) {
            return (Converter<PaddedMksName, String>) PaddedMksName::getRawName;
        } else if (type.equals(MksName.class)) {
            return (Converter<MksName, String>) MksName::getName;
        } else if (type.equals(FunctionCode.class)) {
            // A function code is sent as the hex text ByteUtils produces from its code.
            return (Converter<FunctionCode, String>) StringConverterFactory::convertToString;
        }

        // The base factory returns null, letting Retrofit use its built-in toString conversion.
        return super.stringConverter(type, annotations, retrofit);
    }
}
