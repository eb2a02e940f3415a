/* placeholder: replaced by the TrimVideo JNI replacement */
