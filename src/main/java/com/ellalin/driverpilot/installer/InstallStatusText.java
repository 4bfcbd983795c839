/*
 * Maps PackageInstaller status codes to user-facing messages, optionally followed by the system's
 * own text, and reports whether a status qualifies for the caller's legacy install fallback.
 */
package com.ellalin.driverpilot.installer;

import android.content.pm.PackageInstaller;

final class InstallStatusText {
    private InstallStatusText() {
    }

    /**
     * Only a blocked install or the generic failure qualify; aborted, conflict, incompatible,
     * invalid and storage failures do not.
     */
    static boolean canTryLegacyFallback(int status) {
        return status == PackageInstaller.STATUS_FAILURE_BLOCKED
            || status == PackageInstaller.STATUS_FAILURE;
    }

    /**
     * Any status not listed, including success codes, gets the generic message.
     */
    static String describe(int status, String systemMessage) {
        String base;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                base = "تم إلغاء عملية التثبيت قبل اكتمالها.";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                base = "النظام أو حماية الهاتف منعت التثبيت. اسمح بالتثبيت من هذه الأداة وراجع مدير الهاتف/الأمان إن استمر المنع.";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                base = "يوجد تطبيق بنفس الحزمة ولكن بتوقيع مختلف. احذف النسخة المتعارضة ثم أعد المحاولة.";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                base = "النظام اعتبر الحزمة غير متوافقة مع هذا الهاتف أو إصدار أندرويد.";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                base = "النظام اعتبر ملف APK غير صالح.";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                base = "لا توجد مساحة تخزين كافية لإكمال التثبيت.";
                break;
            default:
                base = "تعذر على أندرويد إكمال التثبيت.";
                break;
        }
        // The system text is trimmed and cut to its first 180 characters; null or blank text
        // leaves only the base message, otherwise it follows on a new line after a label.
        String detail = systemMessage == null ? "" : systemMessage.trim();
        if (detail.isEmpty()) return base;
        if (detail.length() > 180) detail = detail.substring(0, 180);
        return base + "\nتفاصيل النظام: " + detail;
    }
}
