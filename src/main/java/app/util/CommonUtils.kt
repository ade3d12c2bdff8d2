/*
 * Collects unrelated static helpers for Android code: attribute-id arrays for styled views, a
 * StrictMode wrapper, Bundle comparison, Task creation and blocking waits, length-prefixed Parcel
 * field writers, an AC3 frame-size lookup, a Poly1305 tag, keyset parsing and loading, HTTP
 * redirect following, file renaming, a small buffer pool and collection-to-array copies. Helpers
 * in one group share private steps: the Parcel writers all frame their payload through
 * beginSizedBlock and endSizedBlock, both task waits finish in getTaskResult, and the Poly1305
 * code reads and writes through the little-endian helpers. The buffer pool keeps its state in two
 * companion fields, changed only under the class lock. Instances implement ComponentLookup by
 * resolving providers on demand.
 */
package app.util

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.StrictMode
import bd.com.appcloud.class6.R
import checks.Preconditions
import com.google.crypto.tink.proto.KeyTemplate
import com.google.crypto.tink.proto.Keyset
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.protobuf.ExtensionRegistryLite
import components.ComponentLookup
import core.CaseAction
import core.CaseFunction
import core.CaseHandler
import core.CsiConfig
import core.ErrorReporter
import core.FipsMode
import core.KeyHolder
import core.KeyManagerKey
import core.KeysetHandle
import core.KeysetPrimitive
import core.KeysetReader
import core.LegacyPrimitiveWrapper
import core.ParametersConverter
import core.PrimitiveRegistry
import core.PrimitiveSet
import core.PrimitiveWrapper
import core.RecycledBuffer
import core.SerializedKey
import core.SinglePrimitive
import diagnostics.Logger
import exec.ExecutorRunnable
import holders.Holder
import http.HttpResponse
import net.HttpClient
import net.ValueHolder
import primitives.PrimitiveProvider
import request.HttpRequest
import sync.CountDownCallback
import tasks.Task
import tasks.TaskImpl
import tasks.TaskListener
import tasks.Tasks
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.logging.Level

/**
 * Abstract base whose instance side answers ComponentLookup queries through getProvider and
 * getSetProvider, which subclasses supply; everything else lives in the companion and needs no
 * instance.
 */
abstract class CommonUtils : ComponentLookup {

    companion object {

        // Head of the shared pool of recycled buffers
        @JvmField
        var bufferPoolHead: RecycledBuffer? = null

        // Total bytes currently held by the pool
        @JvmField
        var bufferPoolByteCount: Long = 0

        @JvmField
        val caseAction = CaseAction(22)

        @JvmField
        val caseFunction8 = CaseFunction(8)

        @JvmField
        val caseFunction22 = CaseFunction(22)

        @JvmField
        val caseHandler6 = CaseHandler(6)

        @JvmField
        val caseHandler21 = CaseHandler(21)

        /**
         * A single zero-length array that toArray returns for every empty collection; nothing can
         * be stored in it, so sharing one instance between callers is harmless.
         */
        @JvmField
        val emptyObjectArray: Array<Any?> = arrayOfNulls<Any>(0)

        @JvmField
        val defaultHolder = Holder(2)

        /**
         * Each of these arrays lists attribute resource ids, mixing platform, appcompat, core and
         * app ids; when one is passed to Context.obtainStyledAttributes, the TypedArray holds each
         * value at that id's position here, so inserting or reordering entries shifts every index
         * after the change.
         */
        @JvmField
        val progressIndicatorAttrs = intArrayOf(
            android.R.attr.indeterminate, R.attr.hideAnimationBehavior, R.attr.indicatorColor,
            R.attr.minHideDelay, R.attr.showAnimationBehavior, R.attr.showDelay, R.attr.trackColor,
            R.attr.trackCornerRadius, R.attr.trackThickness
        )

        @JvmField
        val bottomSheetAttrs = intArrayOf(
            android.R.attr.maxWidth, android.R.attr.maxHeight, android.R.attr.elevation,
            androidx.appcompat.R.attr.backgroundTint, R.attr.behavior_draggable, R.attr.behavior_expandedOffset,
            R.attr.behavior_fitToContents, R.attr.behavior_halfExpandedRatio, R.attr.behavior_hideable,
            R.attr.behavior_peekHeight, R.attr.behavior_saveFlags, R.attr.behavior_skipCollapsed,
            R.attr.gestureInsetBottomIgnored, R.attr.paddingBottomSystemWindowInsets,
            R.attr.paddingLeftSystemWindowInsets, R.attr.paddingRightSystemWindowInsets,
            R.attr.paddingTopSystemWindowInsets, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay
        )

        @JvmField
        val chipAttrs = intArrayOf(
            android.R.attr.textAppearance, android.R.attr.textSize, android.R.attr.textColor,
            android.R.attr.ellipsize, android.R.attr.maxWidth, android.R.attr.text, android.R.attr.checkable,
            R.attr.checkedIcon, R.attr.checkedIconEnabled, R.attr.checkedIconTint, R.attr.checkedIconVisible,
            R.attr.chipBackgroundColor, R.attr.chipCornerRadius, R.attr.chipEndPadding, R.attr.chipIcon,
            R.attr.chipIconEnabled, R.attr.chipIconSize, R.attr.chipIconTint, R.attr.chipIconVisible,
            R.attr.chipMinHeight, R.attr.chipMinTouchTargetSize, R.attr.chipStartPadding, R.attr.chipStrokeColor,
            R.attr.chipStrokeWidth, R.attr.chipSurfaceColor, androidx.appcompat.R.attr.closeIcon,
            R.attr.closeIconEnabled, R.attr.closeIconEndPadding, R.attr.closeIconSize,
            R.attr.closeIconStartPadding, R.attr.closeIconTint, R.attr.closeIconVisible,
            R.attr.ensureMinTouchTargetSize, R.attr.hideMotionSpec, R.attr.iconEndPadding,
            R.attr.iconStartPadding, R.attr.rippleColor, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay,
            R.attr.showMotionSpec, R.attr.textEndPadding, R.attr.textStartPadding
        )

        @JvmField
        val chipGroupAttrs = intArrayOf(
            R.attr.checkedChip, R.attr.chipSpacing, R.attr.chipSpacingHorizontal, R.attr.chipSpacingVertical,
            R.attr.selectionRequired, R.attr.singleLine, R.attr.singleSelection
        )

        @JvmField
        val circularIndicatorAttrs = intArrayOf(
            R.attr.indicatorDirectionCircular, R.attr.indicatorInset, R.attr.indicatorSize
        )

        @JvmField
        val clockFaceAttrs = intArrayOf(R.attr.clockFaceBackgroundColor, R.attr.clockNumberTextColor)

        @JvmField
        val clockHandAttrs = intArrayOf(R.attr.clockHandColor, R.attr.materialCircleRadius, R.attr.selectorSize)

        @JvmField
        val extendedFabBehaviorAttrs = intArrayOf(R.attr.behavior_autoHide, R.attr.behavior_autoShrink)

        @JvmField
        val fabBehaviorAttrs = intArrayOf(R.attr.behavior_autoHide)

        @JvmField
        val flowLayoutAttrs = intArrayOf(R.attr.itemSpacing, R.attr.lineSpacing)

        @JvmField
        val foregroundLayoutAttrs = intArrayOf(
            android.R.attr.foreground, android.R.attr.foregroundGravity, R.attr.foregroundInsidePadding
        )

        @JvmField
        val inputTypeAttrs = intArrayOf(android.R.attr.inputType)

        @JvmField
        val buttonAttrs = intArrayOf(
            android.R.attr.background, android.R.attr.insetLeft, android.R.attr.insetRight,
            android.R.attr.insetTop, android.R.attr.insetBottom, android.R.attr.checkable,
            androidx.appcompat.R.attr.backgroundTint, androidx.appcompat.R.attr.backgroundTintMode,
            R.attr.cornerRadius, androidx.appcompat.R.attr.elevation, androidx.appcompat.R.attr.icon,
            R.attr.iconGravity, R.attr.iconPadding, R.attr.iconSize, androidx.appcompat.R.attr.iconTint,
            androidx.appcompat.R.attr.iconTintMode, R.attr.rippleColor, R.attr.shapeAppearance,
            R.attr.shapeAppearanceOverlay, R.attr.strokeColor, R.attr.strokeWidth
        )

        @JvmField
        val buttonGroupAttrs = intArrayOf(R.attr.checkedButton, R.attr.selectionRequired, R.attr.singleSelection)

        @JvmField
        val calendarAttrs = intArrayOf(
            android.R.attr.windowFullscreen, R.attr.dayInvalidStyle, R.attr.daySelectedStyle, R.attr.dayStyle,
            R.attr.dayTodayStyle, R.attr.nestedScrollable, R.attr.rangeFillColor, R.attr.yearSelectedStyle,
            R.attr.yearStyle, R.attr.yearTodayStyle
        )

        @JvmField
        val calendarItemAttrs = intArrayOf(
            android.R.attr.insetLeft, android.R.attr.insetRight, android.R.attr.insetTop,
            android.R.attr.insetBottom, R.attr.itemFillColor, R.attr.itemShapeAppearance,
            R.attr.itemShapeAppearanceOverlay, R.attr.itemStrokeColor, R.attr.itemStrokeWidth,
            R.attr.itemTextColor
        )

        /**
         * Holds the same two ids as radioButtonAttrs but is a separate array, so writing to one
         * does not change the other.
         */
        @JvmField
        val checkBoxAttrs = intArrayOf(androidx.appcompat.R.attr.buttonTint, R.attr.useMaterialThemeColors)

        @JvmField
        val radioButtonAttrs = intArrayOf(androidx.appcompat.R.attr.buttonTint, R.attr.useMaterialThemeColors)

        @JvmField
        val shapeAttrs = intArrayOf(R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay)

        @JvmField
        val lineHeightAttrs = intArrayOf(
            android.R.attr.letterSpacing, android.R.attr.lineHeight, androidx.appcompat.R.attr.lineHeight
        )

        /**
         * Differs from lineHeightAttrs only in its first entry, textAppearance in place of
         * letterSpacing; the two line-height entries sit at the same indices 1 and 2 in both
         * arrays.
         */
        @JvmField
        val textViewAttrs = intArrayOf(
            android.R.attr.textAppearance, android.R.attr.lineHeight, androidx.appcompat.R.attr.lineHeight
        )

        @JvmField
        val toolbarAttrs = intArrayOf(R.attr.navigationIconTint, R.attr.subtitleCentered, R.attr.titleCentered)

        @JvmField
        val navigationViewAttrs = intArrayOf(
            android.R.attr.layout_gravity, android.R.attr.background, android.R.attr.fitsSystemWindows,
            android.R.attr.maxWidth, R.attr.bottomInsetScrimEnabled, R.attr.dividerInsetEnd,
            R.attr.dividerInsetStart, R.attr.drawerLayoutCornerSize, androidx.appcompat.R.attr.elevation,
            R.attr.headerLayout, R.attr.itemBackground, R.attr.itemHorizontalPadding, R.attr.itemIconPadding,
            R.attr.itemIconSize, R.attr.itemIconTint, R.attr.itemMaxLines, R.attr.itemShapeAppearance,
            R.attr.itemShapeAppearanceOverlay, R.attr.itemShapeFillColor, R.attr.itemShapeInsetBottom,
            R.attr.itemShapeInsetEnd, R.attr.itemShapeInsetStart, R.attr.itemShapeInsetTop,
            R.attr.itemTextAppearance, R.attr.itemTextColor, R.attr.itemVerticalPadding,
            androidx.appcompat.R.attr.menu, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay,
            R.attr.subheaderColor, R.attr.subheaderInsetEnd, R.attr.subheaderInsetStart,
            R.attr.subheaderTextAppearance, R.attr.topInsetScrimEnabled
        )

        @JvmField
        val radialGroupAttrs = intArrayOf(R.attr.materialCircleRadius)

        @JvmField
        val scrimInsetsAttrs = intArrayOf(R.attr.insetForeground)

        @JvmField
        val scrollingBehaviorAttrs = intArrayOf(R.attr.behavior_overlapTop)

        @JvmField
        val shapeAppearanceAttrs = intArrayOf(
            R.attr.cornerFamily, R.attr.cornerFamilyBottomLeft, R.attr.cornerFamilyBottomRight,
            R.attr.cornerFamilyTopLeft, R.attr.cornerFamilyTopRight, R.attr.cornerSize,
            R.attr.cornerSizeBottomLeft, R.attr.cornerSizeBottomRight, R.attr.cornerSizeTopLeft,
            R.attr.cornerSizeTopRight
        )

        @JvmField
        val snackbarAttrs = intArrayOf(
            android.R.attr.maxWidth, R.attr.actionTextColorAlpha, R.attr.animationMode,
            R.attr.backgroundOverlayColorAlpha, androidx.appcompat.R.attr.backgroundTint,
            androidx.appcompat.R.attr.backgroundTintMode, androidx.appcompat.R.attr.elevation,
            R.attr.maxActionInlineWidth
        )

        @JvmField
        val textAppearanceAttrs = intArrayOf(
            android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor,
            android.R.attr.textColorHint, android.R.attr.textColorLink, android.R.attr.shadowColor,
            android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius,
            android.R.attr.fontFamily, android.R.attr.textFontWeight, androidx.appcompat.R.attr.fontFamily,
            androidx.core.R.attr.fontVariationSettings, androidx.appcompat.R.attr.textAllCaps,
            androidx.appcompat.R.attr.textLocale
        )

        @JvmField
        val textInputEditTextAttrs = intArrayOf(R.attr.textInputLayoutFocusedRectEnabled)

        @JvmField
        val textInputLayoutAttrs = intArrayOf(
            android.R.attr.enabled, android.R.attr.textColorHint, android.R.attr.maxWidth,
            android.R.attr.minWidth, android.R.attr.hint, R.attr.boxBackgroundColor, R.attr.boxBackgroundMode,
            R.attr.boxCollapsedPaddingTop, R.attr.boxCornerRadiusBottomEnd, R.attr.boxCornerRadiusBottomStart,
            R.attr.boxCornerRadiusTopEnd, R.attr.boxCornerRadiusTopStart, R.attr.boxStrokeColor,
            R.attr.boxStrokeErrorColor, R.attr.boxStrokeWidth, R.attr.boxStrokeWidthFocused,
            R.attr.counterEnabled, R.attr.counterMaxLength, R.attr.counterOverflowTextAppearance,
            R.attr.counterOverflowTextColor, R.attr.counterTextAppearance, R.attr.counterTextColor,
            R.attr.endIconCheckable, R.attr.endIconContentDescription, R.attr.endIconDrawable,
            R.attr.endIconMode, R.attr.endIconTint, R.attr.endIconTintMode, R.attr.errorContentDescription,
            R.attr.errorEnabled, R.attr.errorIconDrawable, R.attr.errorIconTint, R.attr.errorIconTintMode,
            R.attr.errorTextAppearance, R.attr.errorTextColor, R.attr.expandedHintEnabled, R.attr.helperText,
            R.attr.helperTextEnabled, R.attr.helperTextTextAppearance, R.attr.helperTextTextColor,
            R.attr.hintAnimationEnabled, R.attr.hintEnabled, R.attr.hintTextAppearance, R.attr.hintTextColor,
            R.attr.passwordToggleContentDescription, R.attr.passwordToggleDrawable,
            R.attr.passwordToggleEnabled, R.attr.passwordToggleTint, R.attr.passwordToggleTintMode,
            R.attr.placeholderText, R.attr.placeholderTextAppearance, R.attr.placeholderTextColor,
            R.attr.prefixText, R.attr.prefixTextAppearance, R.attr.prefixTextColor, R.attr.shapeAppearance,
            R.attr.shapeAppearanceOverlay, R.attr.startIconCheckable, R.attr.startIconContentDescription,
            R.attr.startIconDrawable, R.attr.startIconTint, R.attr.startIconTintMode, R.attr.suffixText,
            R.attr.suffixTextAppearance, R.attr.suffixTextColor
        )

        @JvmField
        val themeEnforcementAttrs = intArrayOf(
            android.R.attr.textAppearance, R.attr.enforceMaterialTheme, R.attr.enforceTextAppearance
        )

        /**
         * Runs the callable with disk reads and writes allowed on the current thread, then puts
         * the previous policy back. Every Throwable, including one thrown by the callable itself,
         * is logged and reported and turns into a null result, so a null return can mean either
         * failure or a callable that returned null.
         */
        @JvmStatic
        fun runWithLaxStrictMode(context: Context, callable: Callable<*>): Any? {
            try {
                val oldPolicy: StrictMode.ThreadPolicy = StrictMode.getThreadPolicy()
                try {
                    // The builder starts from the current policy, so every other detection and
                    // penalty stays as it was and only disk reads and writes are relaxed.
                    val newPolicy = StrictMode.ThreadPolicy.Builder(oldPolicy)
                        .permitDiskReads()
                        .permitDiskWrites()
                        .build()
                    StrictMode.setThreadPolicy(newPolicy)
                    return callable.call()
                } finally {
                    // Runs before the outer catch, so the original thread policy is back in place
                    // even when the callable throws, and before the error is logged or reported.
                    StrictMode.setThreadPolicy(oldPolicy)
                }
            } catch (e: Throwable) {
                Logger.logError("Unexpected exception.", e)
                ErrorReporter.forContext(context).report("StrictModeUtil.runWithLaxStrictMode", e)
                return null
            }
        }

        /**
         * Returns the package that owns a known resource, which can differ from the context's own
         * package name. If that resource cannot be resolved, it falls back to
         * context.getPackageName().
         */
        @JvmStatic
        fun getPackageNameSafe(context: Context): String {
            try {
                return context.resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue)
            } catch (e: Resources.NotFoundException) {
                return context.getPackageName()
            }
        }

        /**
         * Compares two Bundles by content, recursing into nested Bundles and comparing arrays
         * element by element. Two nulls count as equal; one null against a non-null Bundle does
         * not.
         */
        @JvmStatic
        fun bundlesEqual(bundle: Bundle?, bundle2: Bundle?): Boolean {
            if (bundle == null && bundle2 == null) {
                return true
            }

            if (bundle == null || bundle2 == null) {
                return false
            }

            // Equal sizes plus the per-key containsKey check below together prove the two key sets
            // are identical, so keys present only in bundle2 need no separate scan.
            if (bundle.size() != bundle2.size()) {
                return false
            }

            for (key in bundle.keySet()) {
                if (!bundle2.containsKey(key)) {
                    return false
                }

                val value1 = bundle[key]
                val value2 = bundle2[key]

                // A key that maps to null in both Bundles matches. Null against any value,
                // including an empty Bundle, does not.
                if (value1 == null || value2 == null) {
                    if (value1 == null && value2 == null) {
                        continue
                    }

                    return false
                }

                // If value1 is a Bundle but value2 is not, the pair fails here rather than falling
                // through to equals.
                if (value1 is Bundle) {
                    if (value2 !is Bundle || !bundlesEqual(value1, value2)) {
                        return false
                    }
                } else if (value1.javaClass.isArray) {
                    // Uses reflection so that primitive arrays (int[], byte[], and so on) and
                    // object arrays are all handled by one path, since Array.get boxes each
                    // primitive element.
                    val length = java.lang.reflect.Array.getLength(value1)

                    if (!value2.javaClass.isArray || length != java.lang.reflect.Array.getLength(value2)) {
                        return false
                    }

                    // Each element goes through objectsEqual, which uses equals; an array nested
                    // inside an array is therefore compared with array equals, which is reference
                    // identity, and not by its contents.
                    for (index in 0 until length) {
                        if (!objectsEqual(
                                java.lang.reflect.Array.get(value1, index),
                                java.lang.reflect.Array.get(value2, index)
                            )
                        ) {
                            return false
                        }
                    }
                } else if (!value1.equals(value2)) {
                    return false
                }
            }

            return true
        }

        /**
         * Null-tolerant equality: the same reference or two nulls give true, a null first argument
         * against a non-null second gives false, and otherwise the result of first.equals(second)
         * is returned.
         */
        @JvmStatic
        fun objectsEqual(first: Any?, second: Any?): Boolean {
            if (first !== second) {
                if (first == null) {
                    return false
                }
                if (!first.equals(second)) {
                    return false
                }
            }
            return true
        }

        /**
         * Creates an incomplete TaskImpl and hands the callable, wrapped with the task, to the
         * executor. It returns as soon as execute returns, which for an asynchronous executor is
         * before the callable has run; completing the task is left to ExecutorRunnable.
         */
        @JvmStatic
        fun submitAsync(callable: Callable<*>, executor: Executor?): TaskImpl {
            // A null executor fails fast with a message, before any task is created.
            if (executor == null) {
                throw NullPointerException("Executor must not be null")
            }

            val task = TaskImpl()

            executor.execute(ExecutorRunnable(task, callable, 23))

            return task
        }

        /**
         * Returns a task that is already complete and successful with the given value, so
         * awaitTask returns it at once through its isComplete fast path.
         */
        @JvmStatic
        fun forResult(result: Any?): TaskImpl {
            val task = TaskImpl()
            task.setResult(result)
            return task
        }

        /**
         * Returns a task already completed with the exception; getTaskResult wraps it in
         * ExecutionException, unless the task also reports itself canceled.
         */
        @JvmStatic
        fun forException(e: Exception): TaskImpl {
            val task = TaskImpl()
            task.setException(e)
            return task
        }

        /**
         * Blocks the calling thread until the task completes, then returns its result or throws as
         * getTaskResult decides. It must run off the main thread and off the callback thread, and
         * the task must be a TaskImpl because of the cast below; any other Task implementation
         * fails with ClassCastException.
         */
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class)
        fun awaitTask(task: Task?): Any? {
            Preconditions.checkNotMainThread("Must not be called on the main application thread")

            Preconditions.checkNotCallbackThread()

            if (task == null) {
                throw NullPointerException("Task must not be null")
            }

            // Fast path: a task that is already done is read directly, without registering any
            // listener.
            if (task.isComplete()) {
                return getTaskResult(task)
            }

            // The same callback object is registered as the success listener, the failure listener
            // and a raw queue entry, so completion of either kind reaches the latch it waits on.
            val callback = CountDownCallback(0)

            val taskExecutor = Tasks.directExecutor
            // The direct executor runs the callback on whichever thread completes the task, so
            // releasing the latch needs no other thread to be free.
            task.addSuccessListener(taskExecutor, callback)
            task.addFailureListener(taskExecutor, callback)

            (task as TaskImpl).listenerQueue.add(TaskListener(taskExecutor, callback))

            // Flushes the listener queue after the registrations above, so a task that completed
            // between the isComplete check and the registration still releases the latch instead
            // of leaving the wait blocked.
            task.notifyListeners()

            // Waits with no time limit; an interrupt surfaces as InterruptedException from this
            // call.
            callback.latch.await()

            return getTaskResult(task)
        }

        /**
         * Same registration sequence as awaitTask, but the wait is bounded. The task parameter is
         * already typed TaskImpl, so no cast is needed here.
         */
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun awaitTaskTimeout(
            task: TaskImpl?,
            timeout: Long,
            timeUnit: TimeUnit?
        ): Any? {
            Preconditions.checkNotMainThread("Must not be called on the main application thread")
            Preconditions.checkNotCallbackThread()

            if (task == null) {
                throw NullPointerException("Task must not be null")
            }

            // Checked before the fast path, so a null unit throws even for a task that is already
            // complete.
            if (timeUnit == null) {
                throw NullPointerException("TimeUnit must not be null")
            }

            if (task.isComplete()) {
                return getTaskResult(task)
            }

            val callback = CountDownCallback(0)
            val taskExecutor = Tasks.directExecutor

            task.addSuccessListener(taskExecutor, callback)
            task.addFailureListener(taskExecutor, callback)
            task.listenerQueue.add(TaskListener(taskExecutor, callback))

            task.notifyListeners()

            // await returns false when the time runs out before the latch is released. The
            // listeners stay registered, and the task keeps running after the TimeoutException.
            if (callback.latch.await(timeout, timeUnit)) {
                return getTaskResult(task)
            }

            throw TimeoutException("Timed out waiting for Task")
        }

        /**
         * Reads a completed task. The checks run in this order: success returns the result, a
         * canceled task throws CancellationException, and anything else throws ExecutionException
         * wrapping the task's exception. The cast requires a TaskImpl once the task is not
         * successful.
         */
        @JvmStatic
        @Throws(ExecutionException::class)
        fun getTaskResult(task: Task): Any? {
            if (task.isSuccessful()) {
                return task.getResult()
            }

            if ((task as TaskImpl).canceled) {
                throw CancellationException("Task is already canceled")
            }

            throw ExecutionException(task.getException())
        }

        /**
         * Serializes the key's parameters through the shared registry and returns the message's
         * protobuf byte encoding; a GeneralSecurityException from the registry propagates
         * unchanged.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun serializedKeyToBytes(key: SerializedKey): ByteArray {
            return PrimitiveRegistry.instance.serializeParameters(key).message.toByteArray()
        }

        /**
         * Maps a compatibility code to whether it may be used under the current FIPS setting.
         * Example: code 2 with FIPS-only mode on passes only when Conscrypt reports a FIPS
         * BoringSSL build; with FIPS-only mode off, code 2 passes at once.
         */
        @JvmStatic
        fun isFipsCompatible(compatibility: Int): Boolean {
            // A compatibility of 1 is allowed only when FIPS-only mode is off. Every other value
            // is allowed outside FIPS-only mode.
            when (compatibility - 1) {
                0 -> return !FipsMode.useOnlyFips()
                else -> {
                    // Outside FIPS-only mode this branch goes straight to the final return true.
                    // Inside it, the answer depends on the provider check below.
                    if (FipsMode.useOnlyFips()) {
                        var isProviderFipsValidated: Boolean

                        try {
                            // Reflection lets the code run when Conscrypt is not on the classpath.
                            // A missing class, a missing method, or a non-Boolean result all reach
                            // the catch.
                            val clazz = Class.forName("org.conscrypt.Conscrypt")
                            isProviderFipsValidated = clazz.getMethod("isBoringSslFIPSBuild").invoke(null) as Boolean
                        } catch (e: Exception) {
                            FipsMode.logger.logp(
                                Level.INFO,
                                "com.google.crypto.tink.config.internal.TinkFipsUtil",
                                "checkConscryptIsAvailableAndUsesFipsBoringSsl",
                                "Conscrypt is not available or does not support checking for FIPS build."
                            )

                            // Any failure to confirm a FIPS build counts as not validated, so in
                            // FIPS-only mode the check fails closed.
                            isProviderFipsValidated = false
                        }

                        if (!isProviderFipsValidated) {
                            return false
                        }

                    }

                    return true
                }
            }
        }

        /**
         * Writes a Bundle as a length-framed field tagged with id. A null Bundle writes nothing at
         * all, not even a header, so a reader sees the field as absent.
         */
        @JvmStatic
        fun writeBundle(parcel: Parcel, id: Int, bundle: Bundle?) {
            if (bundle == null) {
                return
            }

            // Framing pattern shared by every variable-length writer here: a header plus a size
            // placeholder, then the payload, then endSizedBlock patches the real byte count into
            // the placeholder.
            val pos = beginSizedBlock(id, parcel)
            parcel.writeBundle(bundle)
            endSizedBlock(pos, parcel)
        }

        /**
         * Null arrays are skipped entirely, the same as null Bundles; an empty non-null array
         * still writes a header and a payload.
         */
        @JvmStatic
        fun writeByteArray(parcel: Parcel, id: Int, array: ByteArray?) {
            if (array == null) return
            val pos = beginSizedBlock(id, parcel)
            parcel.writeByteArray(array)
            endSizedBlock(pos, parcel)
        }

        /**
         * Writes the binder with writeStrongBinder inside a sized field; a null binder is omitted.
         */
        @JvmStatic
        fun writeBinder(parcel: Parcel, id: Int, binder: IBinder?) {
            if (binder == null) return
            val pos = beginSizedBlock(id, parcel)
            parcel.writeStrongBinder(binder)
            endSizedBlock(pos, parcel)
        }

        /**
         * Fixed-size field with no separate size int. The header's upper half is 4 here and 8 in
         * writeLong, matching the number of payload bytes that follow. True is written as 1 and
         * false as 0.
         */
        @JvmStatic
        fun writeBoolean(parcel: Parcel, id: Int, value: Boolean) {
            // Only the low 16 bits can carry the id; an id above 0xFFFF would overlap the size
            // bits.
            parcel.writeInt(id or 0x40000)
            parcel.writeInt(if (value) 1 else 0)
        }

        /**
         * Same header layout as writeBoolean, followed by the raw 4-byte int value.
         */
        @JvmStatic
        fun writeInt(parcel: Parcel, id: Int, value: Int) {
            parcel.writeInt(id or 0x40000)
            parcel.writeInt(value)
        }

        @JvmStatic
        fun writeLong(parcel: Parcel, id: Int, value: Long) {
            // The upper half of the header is 8 here because an 8-byte long follows.
            parcel.writeInt(id or 0x80000)
            parcel.writeLong(value)
        }

        /**
         * The parcelable writes itself between the framing calls, with the caller's flags passed
         * through; a null parcelable writes nothing.
         */
        @JvmStatic
        fun writeParcelable(
            parcel: Parcel,
            id: Int,
            parcelable: Parcelable?,
            flags: Int
        ) {
            if (parcelable == null) return
            val pos = beginSizedBlock(id, parcel)
            parcelable.writeToParcel(parcel, flags)
            endSizedBlock(pos, parcel)
        }

        @JvmStatic
        fun writeString(parcel: Parcel, id: Int, string: String?) {
            if (string == null) return
            val pos = beginSizedBlock(id, parcel)
            parcel.writeString(string)
            endSizedBlock(pos, parcel)
        }

        @JvmStatic
        fun writeStringArray(parcel: Parcel, id: Int, array: Array<String?>?) {
            if (array == null) return
            val pos = beginSizedBlock(id, parcel)
            parcel.writeStringArray(array)
            endSizedBlock(pos, parcel)
        }

        @JvmStatic
        fun writeStringList(
            parcel: Parcel,
            id: Int,
            list: List<String?>?
        ) {
            if (list == null) return
            val pos = beginSizedBlock(id, parcel)
            parcel.writeStringList(list)
            endSizedBlock(pos, parcel)
        }

        /**
         * Writes a count, then one entry per element. A null element is a single 0 int; any other
         * element is written by writeSizedParcelable, so its own length is recorded in front of
         * it.
         */
        @JvmStatic
        fun writeParcelableArray(
            parcel: Parcel,
            id: Int,
            parcelables: Array<Parcelable?>?,
            flags: Int
        ) {
            if (parcelables == null) return
            val pos = beginSizedBlock(id, parcel)
            val length = parcelables.size
            // The count is the array length including null slots, so a reader sees the same number
            // of entries as there are positions in the array.
            parcel.writeInt(length)
            for (i in 0 until length) {
                val p: Parcelable? = parcelables[i]
                if (p == null) {
                    parcel.writeInt(0)
                } else {
                    writeSizedParcelable(parcel, p, flags)
                }
            }
            endSizedBlock(pos, parcel)
        }

        /**
         * Same layout as writeParcelableArray, except that every element is written with flags 0
         * and no flags parameter is taken.
         */
        @JvmStatic
        fun writeParcelableList(
            parcel: Parcel,
            id: Int,
            parcelables: List<Parcelable?>?
        ) {
            if (parcelables == null) return
            val pos = beginSizedBlock(id, parcel)
            val size = parcelables.size
            parcel.writeInt(size)
            for (i in 0 until size) {
                val p = parcelables[i]
                if (p == null) {
                    parcel.writeInt(0)
                } else {
                    writeSizedParcelable(parcel, p, 0)
                }
            }
            endSizedBlock(pos, parcel)
        }

        // Writes a presence marker and the parcelable, then its size in place of the marker
        @JvmStatic
        fun writeSizedParcelable(
            parcel: Parcel,
            parcelable: Parcelable,
            flags: Int
        ) {
            // Example: if sizePosition is 200, the marker takes 200–203, start is 204, and a
            // parcelable writing 12 bytes leaves end at 216; 12 is then written at 200 and the
            // position goes back to 216.
            val sizePosition = parcel.dataPosition()
            // The recorded size excludes this 4-byte int, because start is taken after it.
            parcel.writeInt(1)

            val start = parcel.dataPosition()
            parcelable.writeToParcel(parcel, flags)
            val end = parcel.dataPosition()
            parcel.setDataPosition(sizePosition)
            parcel.writeInt(end - start)
            // Restoring the position to end is required; otherwise the next write would overwrite
            // the parcelable's data right after the size int.
            parcel.setDataPosition(end)
        }

        // Writes the field header with a size placeholder and returns the start of the field data
        @JvmStatic
        fun beginSizedBlock(id: Int, parcel: Parcel): Int {
            // The id goes in the low half and the upper half is all ones, the form used when the
            // size follows in its own int instead of sitting in the header.
            parcel.writeInt(id or -0x10000)
            parcel.writeInt(0)
            // The returned position is just past the placeholder, which is why endSizedBlock finds
            // the placeholder at start - 4.
            return parcel.dataPosition()
        }

        // Fills in the size placeholder written by beginSizedBlock
        @JvmStatic
        fun endSizedBlock(start: Int, parcel: Parcel) {
            // Example: a header written at 100 puts the placeholder at 104, so start is 108; if
            // the payload ends at 128, size 20 is written at 104 and the position returns to 128.
            val end = parcel.dataPosition()
            val size = end - start
            parcel.setDataPosition(start - 4)
            parcel.writeInt(size)
            parcel.setDataPosition(end)
        }

        /**
         * Both version checks compare the running device's SDK_INT at call time.
         */
        @JvmStatic
        fun isROrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        @JvmStatic
        fun isOreoOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        @JvmField
        val frameCounts = intArrayOf(1, 2, 3, 6)
        @JvmField
        val sampleRates = intArrayOf(48000, 44100, 32000)
        @JvmField
        val lowSampleRates = intArrayOf(24000, 22050, 16000)
        @JvmField
        val channelCounts = intArrayOf(2, 1, 2, 3, 3, 4, 4, 5)
        @JvmField
        val bitrateTable = intArrayOf(
            32,
            40,
            48,
            56,
            64,
            80,
            96,
            112,
            128,
            160,
            192,
            224,
            256,
            320,
            384,
            448,
            512,
            576,
            640
        )
        @JvmField
        val frameSizeTable = intArrayOf(
            69,
            87,
            104,
            121,
            139,
            174,
            208,
            243,
            278,
            348,
            417,
            487,
            557,
            696,
            835,
            975,
            1114,
            1253,
            1393
        )

        /**
         * Looks up the syncframe size in one of two ways: a lookup table for 44100 Hz, and a
         * multiple of the bitrate entry for 48000 and 32000 Hz.
         */
        @JvmStatic
        fun getAc3SyncframeSize(sampleRateIndex: Int, frameSizeCode: Int): Int {
            // sampleRateIndex indexes sampleRates (0 to 2). frameSizeCode shr 1 indexes the
            // 19-entry tables, so frameSizeCode must be 0 to 37. Out-of-range input returns -1.
            if (sampleRateIndex < 0 || sampleRateIndex >= 3 || frameSizeCode < 0) return -1

            // The low bit of frameSizeCode changes the result only at 44100; at the other two
            // rates, codes 2k and 2k+1 give the same size.
            val bitrateIndex = frameSizeCode shr 1
            if (bitrateIndex >= 19) return -1

            val sampleRate = sampleRates[sampleRateIndex]

            // Example: index 1 (44100) with frameSizeCode 5 reads entry 2, 104, plus the low bit 1
            // gives 105, doubled to 210.
            if (sampleRate == 44100) {
                val words = frameSizeTable[bitrateIndex] + (frameSizeCode and 1)
                return words + words
            }

            // Example: frameSizeCode 4 reads entry 2, a bitrate of 48. At 48000 that gives 48 × 4 =
            // 192, and at 32000 it gives 48 × 6 = 288.
            val bitrate = bitrateTable[bitrateIndex]
            if (sampleRate == 32000) {
                return bitrate * 6
            }
            return bitrate * 4
        }

        @JvmField
        val csiConfig = CsiConfig("https://csi.gstatic.com/csi", "gads:sdk_csi_server", 4)

        /**
         * Computes a 16-byte Poly1305 tag. The first 16 key bytes give r, split into five 26-bit
         * limbs with some bits cleared by masks; key bytes 16–31 are added at the end, so the key
         * needs at least 32 bytes. Each 16-byte chunk of data updates the accumulator h as (h +
         * block)·r modulo 2^130 − 5. Limbs stay in Longs so that products and sums cannot
         * overflow.
         */
        @JvmStatic
        fun computePoly1305Tag(key: ByteArray, data: ByteArray): ByteArray {
            // The offset and shift pairs (0,0), (3,2), (6,4), (9,6), (12,8) start each read at
            // bits 0, 26, 52, 78 and 104, giving the five 26-bit limbs of a 130-bit number.
            val r0 = readMaskedBits(0, 0, key)
            val r1 = readMaskedBits(3, 2, key) and 0x3ffff03L
            val r2 = readMaskedBits(6, 4, key) and 0x3ffc0ffL
            val r3 = readMaskedBits(9, 6, key) and 0x3f03fffL
            val r4 = readMaskedBits(12, 8, key) and 0xfffffL
            // Holds 17 bytes: up to 16 message bytes plus the appended 1 byte that marks where the
            // block ends.
            val block = ByteArray(17)
            var h1 = 0L
            var h2 = 0L
            var h3 = 0L
            var h4 = 0L
            var h0 = 0L
            var offset = 0
            while (true) {
                val length = data.size
                if (offset >= length) {
                    break
                }
                var count = Math.min(16, length - offset)
                System.arraycopy(data, offset, block, 0, count)
                // The 1 goes right after the data. For a full block it lands in block[16], which
                // is bit 128; for a short block it lands inside the low 16 bytes.
                block[count] = 1
                // Clears the bytes after the 1 so that leftovers from the previous block do not
                // leak in. Example: a 5-byte final chunk keeps bytes 0–4, puts 1 at index 5 and
                // zeroes 6–16.
                if (count != 16) {
                    count++
                    Arrays.fill(block, count, 17, 0.toByte())
                }
                // Multiplying by 5 folds limb products that spill past bit 130 back into the low
                // limbs, because 2^130 is congruent to 5 modulo 2^130 − 5.
                val s4 = r4 * 5L
                val s3 = r3 * 5L
                val s2 = r2 * 5L
                val s1 = r1 * 5L
                val m0 = readMaskedBits(0, 0, block) + h0
                val m1 = readMaskedBits(3, 2, block) + h1
                val m2 = readMaskedBits(6, 4, block) + h2
                val m3 = readMaskedBits(9, 6, block) + h3
                // The last read covers bits 104–127 only, since a 32-bit read shifted right by 8
                // leaves 24 bits; block[16] shifted left by 24 supplies bit 128.
                val m4 = h4 + (readMaskedBits(12, 8, block) or (block[16].toInt() shl 24).toLong())
                // Each d is the sum of limb products for one output limb, plus the carry above 26
                // bits from the previous limb, so the partial sums stay far below the Long range.
                val d0 = s1 * m4 + (m3 * s2 + (m2 * s3 + (m1 * s4 + m0 * r0)))
                val d1 = s2 * m4 + (m3 * s3 + (m2 * s4 + (m0 * r1 + m1 * r0))) + (d0 shr 26)
                val d2 = s3 * m4 + (m3 * s4 + (m0 * r2 + m1 * r1 + m2 * r0)) + (d1 shr 26)
                h2 = d2 and 0x3ffffffL
                val d3 = m4 * s4 + (m0 * r3 + m1 * r2 + m2 * r1 + m3 * r0) + (d2 shr 26)
                h3 = d3 and 0x3ffffffL
                val d4 = m0 * r4 + m1 * r3 + m2 * r2 + m3 * r1 + m4 * r0 + (d3 shr 26)
                h4 = d4 and 0x3ffffffL
                // The carry out of the top limb wraps around multiplied by 5 into limb 0, and what
                // spills from that goes into limb 1; this keeps every limb near 26 bits for the
                // next block.
                val carry = (d4 shr 26) * 5L + (d0 and 0x3ffffffL)
                h1 = (d1 and 0x3ffffffL) + (carry shr 26)
                offset += 16
                h0 = carry and 0x3ffffffL
            }

            // Final carry propagation and constant-time reduction modulo 2^130 - 5
            val t2 = h2 + (h1 shr 26)
            val f2 = t2 and 0x3ffffffL
            val t3 = h3 + (t2 shr 26)
            val f3 = t3 and 0x3ffffffL
            val t4 = h4 + (t3 shr 26)
            val f4 = t4 and 0x3ffffffL
            // Spill from the top limb again wraps into limb 0 times 5, finishing the carry chain
            // before the final comparison.
            val t0 = (t4 shr 26) * 5L + h0
            val f0 = t0 and 0x3ffffffL
            // g is h + 5 − 2^130: the +5 enters here, and the −2^130 enters at the top limb
            // through the −2^26 constant.
            val g0 = f0 + 5L
            val f1 = (h1 and 0x3ffffffL) + (t0 shr 26)
            val g1 = f1 + (g0 shr 26)
            val g2 = (g1 shr 26) + f2
            val g3 = f3 + (g2 shr 26)
            val g4 = f4 + (g3 shr 26) + -67108864L
            // An arithmetic shift by 63 yields all ones when g4 is negative, meaning h was below
            // 2^130 − 5 and stays as it is, and zero otherwise, meaning g is taken; both masks are
            // applied to every limb so no branch depends on h.
            val select = g4 shr 63
            val inverse = select.inv()
            val out1 = (f1 and select) or (g1 and 0x3ffffffL and inverse)
            val out2 = (f2 and select) or (g2 and 0x3ffffffL and inverse)
            val out3 = (f3 and select) or (g3 and 0x3ffffffL and inverse)
            // Repacks the 26-bit limbs into 32-bit words (limb 1 starts at bit 26 of word 0) and
            // adds the matching little-endian word of key bytes 16–31.
            val word0 = readLittleEndian32(16, key) +
                (((f0 and select) or (g0 and 0x3ffffffL and inverse) or (out1 shl 26)) and 0xffffffffL)
            val word1 = readLittleEndian32(20, key) + (((out1 shr 6) or (out2 shl 20)) and 0xffffffffL)
            val word2 = readLittleEndian32(24, key) + (((out3 shl 14) or (out2 shr 12)) and 0xffffffffL)
            val word3 = readLittleEndian32(28, key) +
                (((out3 shr 18) or (((f4 and select) or (g4 and inverse)) shl 8)) and 0xffffffffL)
            val tag = ByteArray(16)
            writeLittleEndian32(tag, word0 and 0xffffffffL, 0)
            // Each word's carry above 32 bits flows into the next word; the carry out of the last
            // word is dropped, so the sum is taken modulo 2^128.
            val sum1 = word1 + (word0 shr 32)
            writeLittleEndian32(tag, sum1 and 0xffffffffL, 4)
            val sum2 = word2 + (sum1 shr 32)
            writeLittleEndian32(tag, sum2 and 0xffffffffL, 8)
            writeLittleEndian32(tag, (word3 + (sum2 shr 32)) and 0xffffffffL, 12)
            return tag
        }

        /**
         * Reads 4 bytes at offset as an unsigned little-endian value, shifts right by shift and
         * keeps the low 26 bits.
         */
        @JvmStatic
        fun readMaskedBits(offset: Int, shift: Int, bytes: ByteArray): Long {
            return (readLittleEndian32(offset, bytes) shr shift) and 0x3ffffffL
        }

        @JvmStatic
        fun readLittleEndian32(
            offset: Int,
            bytes: ByteArray
        ): Long {
            val b0 = bytes[offset].toInt() and 0xff
            val b1 = bytes[offset + 1].toInt() and 0xff
            val b2 = bytes[offset + 2].toInt() and 0xff
            // Masking each byte with 0xff and the final result with 0xffffffff keeps the value
            // unsigned, so a byte at offset+3 of 0x80 or higher does not sign-extend. All four
            // bytes from offset to offset+3 must lie inside the array.
            return (((bytes[offset + 3].toInt() and 0xff) shl 24) or ((b1 shl 8) or b0 or (b2 shl 16))).toLong() and
                0xffffffffL
        }

        @JvmStatic
        fun writeLittleEndian32(
            bytes: ByteArray,
            value: Long,
            offset: Int
        ) {
            var remaining = value
            for (index in 0 until 4) {
                // Writes the low byte first, then shifts by 8 for the next one; only the low 32
                // bits of value reach the array.
                bytes[offset + index] = (0xffL and remaining).toInt().toByte()
                remaining = remaining shr 8
            }
        }

        /**
         * Parses serialized key-template bytes into a primitive set. A malformed proto becomes a
         * GeneralSecurityException. If no parameters parser is registered for the template's type,
         * the parameters are kept in a LegacyPrimitiveWrapper instead of failing.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun parseKeyset(bytes: ByteArray): PrimitiveSet {
            val message: KeyTemplate
            try {
                message = KeyTemplate.parseFrom(bytes, ExtensionRegistryLite.getEmptyRegistry())
            } catch (e: IOException) {
                throw GeneralSecurityException("Failed to parse proto", e)
            }
            val registry = PrimitiveRegistry.instance
            val typeId = ParametersConverter.convert(message.getTypeUrl())
            val parameters = KeysetPrimitive(message, typeId)
            // Reads the current registry snapshot once, so the lookup is made against a single
            // consistent set of parsers.
            val keyManagers = registry.registryRef.get()
            val lookupKey = KeyManagerKey(KeysetPrimitive::class.java, typeId)
            return if (!keyManagers.parametersParsers.containsKey(lookupKey)) {
                LegacyPrimitiveWrapper(parameters)
            } else {
                registry.parseParameters(parameters)
            }
        }

        /**
         * Reads a serialized Keyset from the reader's stream and builds a handle. The keyset must
         * hold at least one key. Each key gets its own slot in the entry list, and a key that
         * fails to parse, or has an unknown status, leaves null in its slot instead of failing the
         * whole load.
         */
        @JvmStatic
        @Throws(IOException::class, GeneralSecurityException::class)
        fun readKeysetHandle(reader: KeysetReader): KeysetHandle {
            val keyset: Keyset
            try {
                keyset = Keyset.parseFrom(reader.input, ExtensionRegistryLite.getEmptyRegistry())
            } finally {
                // The stream is closed even if parsing throws, so a failed read does not leave it
                // open.
                reader.input.close()
            }
            if (keyset.getKeyCount() <= 0) {
                throw GeneralSecurityException("empty keyset")
            }

            val entries: ArrayList<PrimitiveWrapper?> = ArrayList(keyset.getKeyCount())

            for (key in keyset.getKeyList()) {
                try {
                    val keyId = key.getKeyId()
                    // RAW-prefixed keys carry no id requirement, so they get null; every other
                    // prefix type requires the key's own id.
                    val idRequirement: Int? =
                        if (key.getOutputPrefixType() == OutputPrefixType.RAW) null else keyId
                    val holder = KeyHolder.create(
                        key.getKeyData().getTypeUrl(),
                        key.getKeyData().getValue(),
                        key.getKeyData().getKeyMaterialType(),
                        key.getOutputPrefixType(),
                        idRequirement
                    )
                    val registry = PrimitiveRegistry.instance
                    val keyManagers = registry.registryRef.get()
                    val lookupKey = KeyManagerKey(KeyHolder::class.java, holder.typeId)
                    // As in parseKeyset, a type with no registered key parser is wrapped in
                    // SinglePrimitive instead of being rejected.
                    val provider: PrimitiveProvider =
                        if (!keyManagers.keyParsers.containsKey(lookupKey)) {
                            SinglePrimitive(holder)
                        } else {
                            registry.parseKey(holder)
                        }

                    // Only status values 1, 2 and 3 (ENABLED, DISABLED, DESTROYED) pass. Anything
                    // else is handled like a key that fails to parse.
                    val status = key.getStatusValue()
                    if (status != 1 && status != 2 && status != 3) {
                        throw GeneralSecurityException("Unknown key status")
                    }
                    entries.add(PrimitiveWrapper(provider))
                } catch (e: GeneralSecurityException) {
                    // Adding null keeps the list the same length as the keyset's key list, so
                    // index i of the entries always matches key i.
                    entries.add(null)
                }

            }
            // The entries are wrapped read-only, so callers of the handle cannot add or replace
            // entries.
            return KeysetHandle(keyset, Collections.unmodifiableList(entries))
        }

        // Follows HTTP redirects, giving up after ten
        @JvmStatic
        @Throws(IOException::class, IllegalAccessException::class)
        fun followRedirects(response: HttpResponse, request: HttpRequest): HttpResponse {
            // Keeps requesting the Location target while the status is 300, 301, 302, 303, 307 or
            // 308, and returns the first response with any other status. The request object is
            // changed in place, so afterwards its url holds the last location followed.
            var current = response
            var code = current.getResponseCode()
            var location = current.connection.getHeaderField("Location")
            var redirects = 0
            // A 304 is not in this list, so it is returned to the caller like any other final
            // status.
            while (code == 301 || code == 302 || code == 303 || code == 300 || code == 307 || code == 308) {
                // A redirect status without a Location header stops the chain with
                // IllegalAccessException instead of returning the redirect response.
                if (location == null) {
                    throw IllegalAccessException("Location is null")
                }
                // The header value is used exactly as received; nothing here resolves a relative
                // location against the previous URL.
                request.url = location
                current = HttpClient.instance.newResponse()
                current.connect(request)
                code = current.getResponseCode()
                location = current.connection.getHeaderField("Location")
                // redirects counts hops that have already been fetched, and the check runs after
                // each fetch. Example: nine hops ending in 200 return normally, but the tenth hop
                // throws whatever its status is.
                if (++redirects >= 10) {
                    throw IllegalAccessException("Max redirection done")
                }
            }
            return current
        }

        /**
         * Example: "/data/files" and "a.bin" give "/data/files/a.bin.temp", joined with the
         * platform separator.
         */
        @JvmStatic
        fun getTempPath(dirPath: String, fileName: String): String {
            return StringBuilder(dirPath).append(File.separator).append(fileName)
                .toString() + ".temp"
        }

        // Replaces the target file with the source file; the source is always removed afterwards
        @JvmStatic
        @Throws(IOException::class)
        fun renameFile(sourcePath: String, targetPath: String) {
            val file = File(sourcePath)
            try {
                val target = File(targetPath)
                // An existing target is deleted first, so renameTo moves onto a free path; a
                // failed delete aborts the rename.
                if (target.exists() && !target.delete()) {
                    throw IOException("Deletion Failed")
                }
                if (!file.renameTo(target)) {
                    throw IOException("Rename Failed")
                }
            } finally {
                // Runs after success too; a successful rename already moved the source, so
                // exists() is false then and nothing is deleted.
                if (file.exists()) {
                    file.delete()
                }
            }
        }

        // Returns a buffer to the shared pool unless the pool already holds 64 KiB
        @JvmStatic
        fun recycleBuffer(buffer: RecycledBuffer) {
            // Only an unlinked buffer may be pooled; a buffer still in some chain is rejected with
            // IllegalArgumentException, which keeps the pool's single linked list from crossing
            // into another list.
            if (buffer.next != null || buffer.prev != null) {
                throw IllegalArgumentException()
            }
            // Shared buffers are never pooled; they are dropped silently.
            if (buffer.shared) {
                return
            }
            synchronized(CommonUtils::class.java) {
                // Every pooled buffer counts as 8192 bytes, so the pool holds at most 8. Example:
                // with 65536 already counted, 65536 + 8192 exceeds the limit and the buffer is
                // left to the garbage collector.
                val byteCount = bufferPoolByteCount + 8192L
                if (byteCount > 65536L) {
                    return
                }
                bufferPoolByteCount = byteCount
                buffer.next = bufferPoolHead
                // Resets pos and limit so that a buffer taken later starts empty.
                buffer.pos = 0
                buffer.limit = 0
                bufferPoolHead = buffer
            }
        }

        // Takes a buffer from the shared pool, or creates a new one when the pool is empty
        @JvmStatic
        fun takeBuffer(): RecycledBuffer {
            // Uses the same class lock as recycleBuffer, so the head pointer and byte count always
            // change together.
            synchronized(CommonUtils::class.java) {
                val buffer = bufferPoolHead
                if (buffer != null) {
                    bufferPoolHead = buffer.next
                    // Unlinking the buffer lets it pass the link check in recycleBuffer when it is
                    // returned later.
                    buffer.next = null
                    bufferPoolByteCount -= 8192L
                    return buffer
                }
            }
            // Allocation happens outside the lock, so an empty pool does not make other threads
            // wait on construction.
            return RecycledBuffer()
        }

        /**
         * Copies the collection into a new Object array of exactly the number of elements the
         * iterator produced. It copes with a size() that disagrees with the iteration, growing or
         * trimming the array as needed, and returns the shared empty array when nothing is
         * produced.
         */
        @JvmStatic
        fun toArray(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            var result: Array<Any?>
            if (size != 0) {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    result = arrayOfNulls(size)
                    var index = 0
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        // The array is full. If more elements remain, it grows by about half.
                        // Example: size 4 with more elements gives (4·3 + 1) ushr 1 = 6.
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            var newSize = (next * 3 + 1) ushr 1
                            // ushr keeps the computation correct while 3·next + 1 fits in 32
                            // unsigned bits; past that the new size can wrap to next or below, and
                            // the size is capped at 2147483645, or OutOfMemoryError is thrown once
                            // next has already reached that cap.
                            if (newSize <= next) {
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                                newSize = 2147483645
                            }
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            // The iterator produced fewer elements than size() reported, so the
                            // array is trimmed to the count actually read.
                            return Arrays.copyOf(result, next)
                        }
                        index = next
                    }
                }
            }
            return emptyObjectArray
        }

        /**
         * Copies the collection into the caller's array when it is large enough, otherwise into a
         * new array of the same component type, growing or trimming it as toArray does. Example: a
         * 5-slot array and 3 elements fill slots 0–2 and set slot 3 to null.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun copyToArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size = collection.size
            var index = 0
            // Follows the Collection.toArray(array) contract: an empty collection puts null in
            // slot 0 of a non-empty array.
            if (size == 0) {
                if (array.size > 0) {
                    array[0] = null
                }
            } else {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    var result: Array<Any?>
                    // The caller's array is reused only when size() fits; otherwise a new array is
                    // created by reflection so that its runtime element type matches the
                    // argument's.
                    if (size <= array.size) {
                        result = array
                    } else {
                        result = java.lang.reflect.Array.newInstance(array.javaClass.componentType, size)
                            as Array<Any?>
                    }
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            var newSize = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                                newSize = 2147483645
                            }
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            // When the caller's array has room left, a null after the last element
                            // marks the end. If the elements fill it exactly, the earlier
                            // full-array branch returns it without any marker.
                            if (result === array) {
                                array[next] = null
                                return array
                            }
                            // Reached only with an array this method created itself, which is
                            // trimmed to the elements actually read.
                            return Arrays.copyOf(result, next)
                        }
                        index = next
                    }
                }
                // size() was non-zero but the iterator yielded nothing; the result is then treated
                // like an empty collection.
                if (array.size > 0) {
                    array[0] = null
                }
            }
            return array
        }

        @JvmStatic
        fun wrapValue(value: Any?): ValueHolder {
            return ValueHolder(value, 0)
        }
    }

    /**
     * Returns null when no provider is registered for the type; otherwise the provider's get()
     * decides the value, and may still return null.
     */
    override fun get(type: Class<*>): Any? {
        val provider = getProvider(type) ?: return null
        return provider.get()
    }

    override fun getSet(type: Class<*>): Set<*> {
        // The cast fails with ClassCastException if the set provider yields something that is not
        // a Set.
        return getSetProvider(type).get() as Set<*>
    }
}
