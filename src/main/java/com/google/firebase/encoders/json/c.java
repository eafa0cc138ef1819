package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

final class c implements ValueEncoder {
   private static final c a = new c();

   private c() {
   }

   public static ValueEncoder a() {
      return a;
   }

   @Override
   public void encode(Object value, Object context) throws IOException {
      // The value must be a Boolean and the context a ValueEncoderContext, or the casts throw.
      JsonDataEncoderBuilder.access$600((Boolean)value, (ValueEncoderContext)context);
   }
}
