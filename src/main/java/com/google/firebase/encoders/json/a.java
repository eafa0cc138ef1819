package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

final class a implements ObjectEncoder {
   private static final a a = new a();

   private a() {
   }

   public static ObjectEncoder a() {
      return a;
   }

   @Override
   public void encode(Object value, Object context) throws IOException {
      // The context is cast without a check, so a context that is not an ObjectEncoderContext
      // throws ClassCastException.
      JsonDataEncoderBuilder.access$400(value, (ObjectEncoderContext)context);
   }
}
