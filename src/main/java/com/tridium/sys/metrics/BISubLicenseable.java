package com.tridium.sys.metrics;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BISubLicenseable is an interface that lets a whitelisted type supply
 * a prefix for the license key it is counted under.
 *
 */
public interface BISubLicenseable
  extends BInterface
{

    Type TYPE = Sys.loadType( BISubLicenseable.class );

    String getLicenseKeyPrefix();

    /**
     * Get the license key for the specified BObject. If it is sub-licenseable and
     * returns a prefix that is not null or empty, the prefix is prepended to the base key.
     * Otherwise, just use the base key.
     *
     * @param deft is the base license key; the module name is used when it is null.
     */
    static String getLicenseKey(BObject obj, String deft) {
        // With no base key given, the object's module name is used; obj must be non-null in that
        // case.
        final String base = deft != null
                ? deft
                : obj.getType().getModule().getModuleName();
        // Implementing the interface is not enough; the type must also appear on the whitelist.
        if(BISubLicenseable.isSubLicenseable(obj)) {
            final BISubLicenseable s = (BISubLicenseable)obj;
            final String prefix = s.getLicenseKeyPrefix();
            // Example: prefix "edge" and base "niagaraDriver" give "edge_niagaraDriver"; a null or
            // empty prefix leaves the base unchanged.
            return prefix == null || prefix.isEmpty()
                    ? base
                    : prefix + '_' + base;
        } else {
            return base;
        }
    }

    /**
     * Is this object considered "sub-licenseable" (tracking point, device, network counts, etc?)
     */
    static boolean isSubLicenseable(BObject obj)
    {
      // A null object is never sub-licenseable.
      if(obj == null) return false;

      final Type objType = obj.getType();
      return objType.is(TYPE)
             && WHITELIST.contains(objType.getTypeSpec());
    }

    /**
     * Type specs are matched exactly, so subtypes of these types are not whitelisted.
     */
    Set<BTypeSpec> WHITELIST = Collections.unmodifiableSet(
            Stream.of( "niagaraDriver:NiagaraEdgeLiteStation", 
                       "niagaraDriver:NiagaraProxyExt",
                       "niagaraDriver:NiagaraHistoryImport", 
                       "niagaraDriver:NiagaraHistoryExport",
                       "niagaraDriver:NiagaraSystemHistoryImport",
                       "niagaraDriver:NiagaraSystemHistoryExport",
                       "niagaraDriver:NiagaraScheduleExport",
                       "niagaraDriver:NiagaraScheduleImportExt",
                       "niagaraSystemIndex:NiagaraSystemIndexDeviceExt"
            ).map( BTypeSpec::make )
                    .collect( Collectors.toSet() )
    );
}
