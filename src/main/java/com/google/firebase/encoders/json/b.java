package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

final class b implements ValueEncoder {
   private static final b a = new b();

   private b() {
   }

   public static ValueEncoder a() {
      return a;
   }

   @Override
   public void encode(Object value, Object context) throws IOException {
      // The value must be a String and the context a ValueEncoderContext, or the casts throw.
      JsonDataEncoderBuilder.access$500((String)value, (ValueEncoderContext)context);
   }
}
