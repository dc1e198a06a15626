package com.ralbelio.NRC;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralbelio.NRC.permission.C2D_MESSAGE";
    }
}
