/*
 * Derives how a cylinder is shown in lists (its label, its color and icon resource ids, and a
 * summary of pending jobs) and selects cylinders and keys by how they relate. Risk status comes
 * from scanning every key in the key repository through KeyUtil, and the icon color builds on that
 * result. The other helpers read only the objects passed in or the cylinder repository.
 */
package com.assaabloy.stg.cliq.go.android.main.util;

import android.text.TextUtils;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.TimeUtil;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasAuditTrailRequestTask;
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasTaskOnKey;
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoalEntryWithCylinderUuid;
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoukEntryWithKeyUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.functors.AndPredicate;
import org.apache.commons.collections4.functors.NotPredicate;
import org.apache.commons.lang3.Validate;

@SuppressWarnings({"WeakerAccess", "UtilityClass", "FinalClass", "StaticMethodOnlyUsedInOneClass"})
public final class CylinderUtil {
    private CylinderUtil() {
    }

    // Installed cylinders show their bare name. Others are labelled with the in-stock string, with
    // the name in parentheses when it is non-empty: the name "Door 3" gives "<in stock> (Door 3)",
    // and an empty name gives the in-stock string alone.
    public static String getDisplayName(CylinderDto cylinder) {
        String result;

        String cylinderName = cylinder.getName();

        if (cylinder.isInstalled()) {
            result = cylinderName;
        } else {
            if (cylinderName.isEmpty()) {
                result = ContextProvider.getString(R.string.generic_in_stock);
            } else {
                result = String.format(Locale.ROOT, "%s (%s)",
                        ContextProvider.getString(R.string.generic_in_stock), cylinderName);
            }
        }

        return result;
    }

    public static int getNameColorResId(CylinderDto cylinder) {
        Validate.notNull(cylinder);
        return cylinder.isInstalled() ? R.color.text_primary : R.color.text_secondary;
    }

    // Name and marking colors are swapped between installed and uninstalled cylinders, so the two
    // helpers always return opposite resources for the same cylinder.
    public static int getMarkingColorResId(CylinderDto cylinder) {
        Validate.notNull(cylinder);
        return cylinder.isInstalled() ? R.color.text_secondary : R.color.text_primary;
    }

    public static int getIconColorResId(CylinderDto cylinder) {
        Validate.notNull(cylinder);
        // Priority order: at risk (red) wins over a pending job (orange), which wins over in stock
        // (gray), and blue is left for the rest. Each call runs the full key scan in
        // isCylinderAtRisk.
        return isCylinderAtRisk(cylinder) ?
                R.color.assa_abloy_red :
                (cylinder.hasPendingJob() ?
                        R.color.assa_abloy_orange :
                        (cylinder.isInStock() ? R.color.gray : R.color.assa_abloy_blue)
                );
    }

    @SuppressWarnings("ObjectAllocationInLoop")
    public static List<KeyDto> getKeysAssociatedWithCylinder(List<KeyDto> keys, CylinderDto cylinder) {
        // Keeps the input order and adds each key at most once, whether it is linked by the
        // cylinder's unauthorized-key list, by the key's authorization list, or by both.
        List<KeyDto> result = new ArrayList<KeyDto>();
        for (KeyDto key : keys) {
            if (isKeyUnauthorizedInCylinder(key, cylinder) || isCylinderAuthorizedInKey(cylinder, key)) {
                result.add(key);
            }
        }
        return result;
    }

    public static boolean isCylinderAtRisk(CylinderDto cylinder) {
        // Uses a freshly created key repository and the current time. The overload below takes
        // both as parameters so they can be supplied explicitly.
        return isCylinderAtRisk(cylinder, KeyRepositoryFactory.create(), TimeUtil.currentTimeMillis());
    }

    public static boolean isCylinderAtRisk(CylinderDto cylinder, Repository<KeyDto> keyRepository, long currentTimeMillis) {
        boolean result = false;

        // Stops at the first harmful key; an empty repository yields false.
        for (KeyDto currentKey : keyRepository.list()) {
            if (KeyUtil.isKeyHarmfulForCylinder(currentKey, cylinder, currentTimeMillis)) {
                result = true;
                break;
            }
        }

        return result;
    }


    @SuppressWarnings("javadoc")
    public static List<CylinderDto> getPossibleCylindersToRequestAuditTrailsFrom() {
        List<CylinderDto> result = new ArrayList<CylinderDto>();

        Repository<CylinderDto> cylinderRepository = CylinderRepositoryFactory.create();
        // Keeps only cylinders that have neither an audit-trail request task nor a task on a key,
        // in repository order.
        CollectionUtils.addAll(result, IterableUtils.filteredIterable(cylinderRepository.list(), new AndPredicate<CylinderDto>(new NotPredicate<CylinderDto>(new HasAuditTrailRequestTask()), new NotPredicate<CylinderDto>(new HasTaskOnKey()))));

        return result;
    }

    private static boolean isCylinderAuthorizedInKey(CylinderDto cylinder, KeyDto key) {
        return IterableUtils.matchesAny(key.getAuthorizations(), new LoalEntryWithCylinderUuid(cylinder.getUuid()));
    }

    private static boolean isKeyUnauthorizedInCylinder(KeyDto key, CylinderDto cylinder) {
        return IterableUtils.matchesAny(cylinder.getUnauthorizedKeys(), new LoukEntryWithKeyUuid(key.getUuid()));
    }

    public static int getIconTextResId(CylinderDto cylinder) {
        Validate.notNull(cylinder);
        return R.string.icon_cylinder;
    }

    public static CharSequence createPendingUpdateSummary(CylinderDto cylinder) {
        String result;

        // A pending job whose access and audit-trail flags are both false still yields an empty
        // string. With both flags set, the result is the access text, then " / ", then the
        // audit-trail text.
        if (cylinder.hasPendingJob()) {
            Collection<String> pendingCollection = new ArrayList<String>();

            addPendingJobsForCylinder(pendingCollection, cylinder);

            result = TextUtils.join(" / ", pendingCollection);
        } else {
            result = "";
        }

        return result;
    }

    private static void addPendingJobsForCylinder(Collection<String> pendingCollection, CylinderDto cylinder) {
        if (cylinder.hasPendingAccess()) {
            pendingCollection.add(ContextProvider.getString(R.string.generic_access));
        }

        if (cylinder.isAccessLogRequested()) {
            pendingCollection.add(ContextProvider.getString(R.string.generic_audit_trail));
        }
    }
}
