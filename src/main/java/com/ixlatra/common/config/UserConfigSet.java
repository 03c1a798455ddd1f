/*
 * A map of UserConfig keyed by user id whose get never returns null.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigMap;

public class UserConfigSet extends ConfigMap<Integer, UserConfig> {

    @Override
    public synchronized UserConfig get(Integer userId) {
        UserConfig uc = super.get(userId);
        if (uc == null) {
            uc = new UserConfig(userId);
            super.add(uc);
        }
        return uc;
    }

    private static final long serialVersionUID = 1031895578966062446L;

    public static class MyMap extends ConfigMap<Integer, UserConfig> {

        private static final long serialVersionUID = 1388435574063903438L;

    }

    public static void main(String[] args) {
        MyMap map = new MyMap();
        System.out.println(map.getKeyType());
    }
}
