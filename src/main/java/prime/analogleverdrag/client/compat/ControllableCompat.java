/*
 * Turns the Controllable controller mod's Use button and right stick into lever drag input for
 * LeverDragClient, reaching the mod only through reflection so it can be absent. init looks up
 * classes and methods once; optional methods stay null and are skipped later, and any failure
 * leaves available false, which makes every public entry point a no-op. beforeClientTick samples
 * the Use binding into useDown, and afterClientTick compares it with lastUseDown to find press and
 * release edges, so the two are meant to run in that order within a tick. On a press it starts or
 * stops drags or runs Create wrench actions, and while a drag is active it feeds the right stick
 * into onMouseTurn. A 350 ms suppression timestamp and an UPDATE_CAMERA proxy listener keep
 * vanilla Use and camera turning out of the way during a drag.
 */
package prime.analogleverdrag.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.client.ClientEvents;
import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.util.LeverAccess;

/**
 * Optional Controllable compatibility, wired up through reflection.
 *
 * Flow:
 *   press use button while a supported lever is targeted: drag starts
 *   right stick while drag is active: same signal/angle logic as mouse drag
 *   release use button: drag ends (unless toggle mode is active)
 *   use button with a Create wrench: wrench inversion toggle
 *   Shift + use button with a Create wrench: wrench pickup request
 */
public final class ControllableCompat {
	/**
	 * Squared so it can be compared directly with distanceToSqr: 4 blocks from the player to the
	 * lever block's centre.
	 */
	private static final double START_RANGE_SQR = 4.0D * 4.0D;
	/**
	 * A stick axis whose magnitude is below this counts as zero, so 0.1 is dropped and 0.5 passes
	 * through unchanged.
	 */
	private static final double STICK_DEADZONE = 0.12D;
	/**
	 * Converts a stick axis into a turn delta: full deflection 1.0 becomes 9.0 per tick passed to
	 * onMouseTurn.
	 */
	private static final double STICK_TURN_SCALE = 9.0D;

	/**
	 * Guards init so lookup is attempted once; a failed attempt is not retried.
	 */
	private static boolean initialized;
	/**
	 * Set true only after every required lookup succeeds; almost every method checks it first.
	 */
	private static boolean available;
	/**
	 * Each logged flag makes its message appear at most once per session.
	 */
	private static boolean loggedUnavailable;
	private static boolean loggedAvailable;
	private static boolean loggedReflectionError;
	private static boolean loggedCameraHookError;

	/**
	 * Reflected handles into the mod; the lookups wrapped in their own try blocks are left null
	 * when the method does not exist.
	 */
	private static Class<?> controllableClass;
	private static Method getControllerMethod;
	private static Method getRThumbStickXMethod;
	private static Method getRThumbStickYMethod;
	private static Method isBeingUsedMethod;
	private static Method controllerIsButtonPressedMethod;

	/**
	 * USE_ITEM and SNEAK binding objects; all binding methods are resolved on USE_ITEM's runtime
	 * class and reused for SNEAK.
	 */
	private static Object useItemBinding;
	private static Object sneakBinding;
	private static Method bindingIsButtonDownMethod;
	private static Method bindingGetButtonMethod;
	private static Method bindingResetPressedStateMethod;
	private static Method bindingSetPressedMethod;
	private static Method bindingStaticSetButtonStateByBindingMethod;
	private static Method bindingStaticSetButtonStateByButtonMethod;

	/**
	 * Wall-clock milliseconds until which shouldSuppressVanillaUse keeps returning true.
	 */
	private static long suppressVanillaUseUntilMs;
	/**
	 * Use state sampled in beforeClientTick; lastUseDown holds the previous tick's sample for edge
	 * detection.
	 */
	private static boolean useDown;
	private static boolean lastUseDown;
	/**
	 * True only for drags started from the controller, so mouse-started drags are not stopped by a
	 * controller release.
	 */
	private static boolean controllerDragActive;

	private ControllableCompat() {
	}

	public static void init() {
		if (initialized) return;
		initialized = true;

		try {
			ClassLoader loader = ControllableCompat.class.getClassLoader();
			// Passing false loads the class without running its static initializer; a missing
			// class lands in the ClassNotFoundException branch.
			controllableClass = Class.forName("com.mrcrayfish.controllable.Controllable", false, loader);
			getControllerMethod = controllableClass.getMethod("getController");

			Class<?> controllerClass = Class.forName("com.mrcrayfish.controllable.client.input.Controller", false, loader);
			getRThumbStickXMethod = controllerClass.getMethod("getRThumbStickXValue");
			getRThumbStickYMethod = controllerClass.getMethod("getRThumbStickYValue");
			try {
				isBeingUsedMethod = controllerClass.getMethod("isBeingUsed");
			} catch (NoSuchMethodException ignored) {
				isBeingUsedMethod = null;
			}

			try {
				controllerIsButtonPressedMethod = controllerClass.getMethod("isButtonPressed", int.class);
			} catch (NoSuchMethodException ignored) {
				controllerIsButtonPressedMethod = null;
			}

			Class<?> buttonBindingsClass = Class.forName("com.mrcrayfish.controllable.client.binding.ButtonBindings", false, loader);
			useItemBinding = getStaticField(buttonBindingsClass, "USE_ITEM");
			sneakBinding = getStaticField(buttonBindingsClass, "SNEAK");

			// isButtonDown is required: if it is missing, NoSuchMethodException reaches the catch
			// below and available stays false.
			bindingIsButtonDownMethod = useItemBinding.getClass().getMethod("isButtonDown");
			try {
				bindingGetButtonMethod = useItemBinding.getClass().getMethod("getButton");
			} catch (NoSuchMethodException ignored) {
				bindingGetButtonMethod = null;
			}

			try {
				bindingResetPressedStateMethod = useItemBinding.getClass().getMethod("resetPressedState");
			} catch (NoSuchMethodException ignored) {
				bindingResetPressedStateMethod = null;
			}
			try {
				// getDeclaredMethod can find a non-public method declared on that exact class;
				// setAccessible lets it be invoked.
				bindingSetPressedMethod = useItemBinding.getClass().getDeclaredMethod("setPressed", boolean.class);
				bindingSetPressedMethod.setAccessible(true);
			} catch (NoSuchMethodException ignored) {
				bindingSetPressedMethod = null;
			}
			try {
				// Static overload taking the binding itself; consumeUseBindingState invokes it
				// with a null receiver.
				bindingStaticSetButtonStateByBindingMethod = useItemBinding.getClass().getMethod("setButtonState", useItemBinding.getClass(), boolean.class);
			} catch (NoSuchMethodException ignored) {
				bindingStaticSetButtonStateByBindingMethod = null;
			}
			try {
				bindingStaticSetButtonStateByButtonMethod = useItemBinding.getClass().getMethod("setButtonState", int.class, boolean.class);
			} catch (NoSuchMethodException ignored) {
				bindingStaticSetButtonStateByButtonMethod = null;
			}

			// Camera hook failures are caught inside, so they do not block available becoming
			// true.
			tryRegisterUpdateCameraListener(loader);
			available = true;

			if (!loggedAvailable) {
				loggedAvailable = true;
				AnalogLeverDrag.debugLog("[ALD-DEBUG] Controllable compat initialized via reflection");
			}
		} catch (ClassNotFoundException ignored) {
			available = false;
			if (!loggedUnavailable) {
				loggedUnavailable = true;
				AnalogLeverDrag.debugLog("[ALD-DEBUG] Controllable not present; controller compat disabled");
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			available = false;
			if (!loggedReflectionError) {
				loggedReflectionError = true;
				AnalogLeverDrag.LOGGER.warn("lever drugster: failed to initialize optional Controllable compat", e);
			}
		}
	}

	public static void beforeClientTick() {
		if (!available) {
			LeverDragClient.setControllableUseButtonHeld(false);
			return;
		}

		// Sampled before the vanilla tick so afterClientTick sees the same value this tick.
		useDown = readUseDown();

		if (controllerDragActive || LeverDragClient.isActive()) {
			// Clears the Use binding before vanilla input runs, so a press used for dragging does
			// not also place or use items.
			consumeUseBindingState();
		}

		// Reports the button as held only for controller drags, never for mouse drags.
		LeverDragClient.setControllableUseButtonHeld(useDown && controllerDragActive);
	}

	public static void afterClientTick() {
		if (!available) return;

		Minecraft minecraft = Minecraft.getInstance();
		// With no world or with a screen open, the drag flag is cleared and lastUseDown synced, so
		// a button held while a screen closes is not read as a new press.
		if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
			controllerDragActive = false;
			lastUseDown = useDown;
			LeverDragClient.setControllableUseButtonHeld(false);
			return;
		}

		// Edges: last false and now true means pressed; last true and now false means released.
		boolean pressed = useDown && !lastUseDown;
		boolean released = !useDown && lastUseDown;

		if (pressed) {
			handleUsePressed(minecraft);
			// Suppression also follows wrench presses, which never set controllerDragActive.
			if (controllerDragActive || LeverDragClient.isActive() || isCreateWrenchInMainHand(minecraft)) {
				suppressVanillaUseForAWhile();
				consumeUseBindingState();
			}
		}

		if (LeverDragClient.isActive() && controllerDragActive) {
			// Keep suppressing vanilla Use every tick while the controller drag is active.
			suppressVanillaUseForAWhile();
			consumeUseBindingState();
			applyRightStickToActiveDrag();
		}

		// Only a hold-mode controller drag ends on release; a toggle-mode drag ends on the next
		// press in handleUsePressed.
		if (released && controllerDragActive && LeverDragClient.isActive()) {
			if (!LeverDragClient.isToggleModeActive()) {
				LeverDragClient.releaseVanillaUseKey("Controllable Use released");
				LeverDragClient.stop("Controllable Use released");
			}
		}
		// Resyncs the flag when the drag was stopped elsewhere.
		if (!LeverDragClient.isActive()) {
			controllerDragActive = false;
		}

		LeverDragClient.setControllableUseButtonHeld(useDown && controllerDragActive);
		lastUseDown = useDown;
	}

	private static void handleUsePressed(Minecraft minecraft) {
		if (LeverDragClient.isActive()) {
			// Pressing Use again while in toggle mode stops the drag.
			if (LeverDragClient.isToggleModeActive()) {
				LeverDragClient.releaseVanillaUseKey("Controllable toggle Use pressed while active");
				LeverDragClient.stop("Controllable toggle Use pressed while active");
				controllerDragActive = false;
			}
			return;
		}

		// Both checks are needed: the pattern binds blockHit, and the type check drops MISS
		// results.
		if (!(minecraft.hitResult instanceof BlockHitResult blockHit) || minecraft.hitResult.getType() != HitResult.Type.BLOCK) return;
		Target target = findTargetFromHit(minecraft, blockHit);
		if (target == null) return;

		// Example: lever at (10,64,10) has centre (10.5,64.5,10.5); a player at (14.5,64.5,10.5)
		// is at squared distance 16, which is not above 16, so the drag starts, and anything
		// farther is rejected.
		if (minecraft.player.distanceToSqr(target.pos.getX() + 0.5D, target.pos.getY() + 0.5D, target.pos.getZ() + 0.5D) > START_RANGE_SQR) {
			return;
		}

		// With a wrench in hand no drag ever starts; the press becomes a pickup or an inversion
		// toggle.
		if (isCreateWrenchInMainHand(minecraft)) {
			if (isSneakDown(minecraft)) {
				suppressVanillaUseForAWhile();
				consumeUseBindingState();
				ClientEvents.requestWrenchPickup(target.pos);
				minecraft.player.swing(InteractionHand.MAIN_HAND);
				LeverDragClient.releaseVanillaUseKey("Controllable Shift + Create wrench pickup");
				return;
			}

			// Swing and suppression happen only when the toggle reports success; otherwise the
			// press is left to vanilla.
			if (LeverDragClient.toggleWrenchInversion(target.pos, target.state, "Controllable Use + Create wrench")) {
				suppressVanillaUseForAWhile();
				consumeUseBindingState();
				minecraft.player.swing(InteractionHand.MAIN_HAND);
				LeverDragClient.releaseVanillaUseKey("Controllable Create wrench inversion");
			}
			return;
		}

		BlockEntity be = minecraft.level.getBlockEntity(target.pos);
		// The current signal is read so the drag continues from the lever's present output.
		int startingSignal = LeverAccess.getSignal(minecraft.level, target.pos, target.state, be);
		// The drag flag, suppression and held state are set before start so they are already in
		// place once the drag begins.
		controllerDragActive = true;
		suppressVanillaUseForAWhile();
		consumeUseBindingState();
		LeverDragClient.setControllableUseButtonHeld(true);
			LeverDragClient.start(target.pos, startingSignal, "Controllable Use button");
			LeverDragClient.releaseVanillaUseKey("Controllable Use started lever drag");
	}

	private static void applyRightStickToActiveDrag() {
		Object controller = getController();
		if (controller == null) return;

		float x = invokeFloat(controller, getRThumbStickXMethod);
		float y = invokeFloat(controller, getRThumbStickYMethod);
		if (Math.abs(x) < STICK_DEADZONE) x = 0.0F;
		if (Math.abs(y) < STICK_DEADZONE) y = 0.0F;
		if (x == 0.0F && y == 0.0F) return;

		// Yaw is negated except in circular mode: x=0.5 gives -4.5 normally and 4.5 in circular
		// mode; y=-1.0 gives a pitch delta of -9.0.
		double yawDelta = (LeverDragClient.isCircularActive() ? x : -x) * STICK_TURN_SCALE;
		double pitchDelta = y * STICK_TURN_SCALE;
		LeverDragClient.onMouseTurn(yawDelta, pitchDelta);
	}

	public static boolean isUseButtonDownNow() {
		// Polls the controller live rather than returning the value sampled this tick.
		return available && readUseDown();
	}

	public static boolean shouldSuppressVanillaUse() {
		if (!available) return false;
		// True during any active drag, mouse ones included, or within the suppression window.
		return controllerDragActive || LeverDragClient.isActive() || System.currentTimeMillis() < suppressVanillaUseUntilMs;
	}

	public static void suppressVanillaUseForAWhile() {
		// Each call pushes the window 350 ms past now; calling it every drag tick keeps it open
		// until shortly after the drag ends.
		suppressVanillaUseUntilMs = System.currentTimeMillis() + 350L;
	}


	/**
	 * Called by the proxy handler for each UPDATE_CAMERA dispatch.
	 */
	private static boolean onUpdateCameraEvent(Object yawSpeed, Object pitchSpeed) {
		// Returning true while the drag is active keeps the right stick from turning the player view,
		// so only the lever helper turns.
		return available && LeverDragClient.isActive() && (controllerDragActive || readUseDown());
	}

	private static void tryRegisterUpdateCameraListener(ClassLoader loader) {
		try {
			// Wrapped so a missing or changed event API is logged once at debug level and does not
			// disable the rest.
			registerUpdateCameraListener(loader);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			if (!loggedCameraHookError) {
				loggedCameraHookError = true;
				AnalogLeverDrag.debugLog("[ALD-DEBUG] Controllable camera hook unavailable; controller drag still enabled: {}", e.toString());
			}
		}
	}

	/**
	 * Registers a dynamic proxy implementing the UpdateCamera interface on the static
	 * UPDATE_CAMERA event object.
	 */
	private static void registerUpdateCameraListener(ClassLoader loader) throws ReflectiveOperationException {
		Class<?> controllerEventsClass = Class.forName("com.mrcrayfish.controllable.event.ControllerEvents", false, loader);
		Class<?> updateCameraInterface = Class.forName("com.mrcrayfish.controllable.event.ControllerEvents$UpdateCamera", false, loader);
		Class<?> frameworkEventInterface = Class.forName("com.mrcrayfish.framework.api.event.IFrameworkEvent", false, loader);

		Field updateCameraField = controllerEventsClass.getField("UPDATE_CAMERA");
		Object frameworkEvent = updateCameraField.get(null);
		Method registerMethod = frameworkEvent.getClass().getMethod("register", frameworkEventInterface);

		// Routes two-argument handle calls to onUpdateCameraEvent and answers toString, hashCode
		// and equals by identity so the listener behaves in collections; any other method returns
		// false.
		InvocationHandler handler = (proxy, method, args) -> {
			if ("handle".equals(method.getName()) && args != null && args.length == 2) {
				return onUpdateCameraEvent(args[0], args[1]);
			}
			if ("toString".equals(method.getName())) {
				return "AnalogLeverDrag Controllable UPDATE_CAMERA listener";
			}
			if ("hashCode".equals(method.getName())) {
				return System.identityHashCode(proxy);
			}
			if ("equals".equals(method.getName())) {
				return proxy == args[0];
			}
			return false;
		};

		// The proxy is defined in the loader that loaded the interface, so the event object
		// accepts it.
		Object listener = Proxy.newProxyInstance(loader, new Class<?>[] { updateCameraInterface }, handler);
		registerMethod.invoke(frameworkEvent, listener);
	}

	/**
	 * Returns false on any failure, logging once under the flag init also uses.
	 */
	private static boolean readUseDown() {
		if (!available) return false;
		try {
			Object controller = getController();
			if (controller == null) return false;
			return isBindingDown(useItemBinding, controller);
		} catch (RuntimeException | LinkageError e) {
			if (!loggedReflectionError) {
				loggedReflectionError = true;
				AnalogLeverDrag.LOGGER.warn("lever drugster: Controllable polling failed", e);
			}
			return false;
		}
	}

	/**
	 * Shift counts from either the keyboard sneak state or the controller's SNEAK binding.
	 */
	private static boolean isSneakDown(Minecraft minecraft) {
		if (minecraft.player != null && minecraft.player.isShiftKeyDown()) {
			return true;
		}
		Object controller = getController();
		return controller != null && sneakBinding != null && isBindingDown(sneakBinding, controller);
	}

	private static boolean isCreateWrenchInMainHand(Minecraft minecraft) {
		if (minecraft.player == null) return false;
		ItemStack held = minecraft.player.getMainHandItem();
		if (held.isEmpty()) return false;
		// The registry key is compared as its "namespace:path" string.
		return "create:wrench".equals(BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
	}

	/**
	 * Returns null when the lookup never resolved or the invocation throws.
	 */
	private static Object getController() {
		try {
			return getControllerMethod == null ? null : getControllerMethod.invoke(null);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	private static Object getStaticField(Class<?> type, String name) throws ReflectiveOperationException {
		return type.getField(name).get(null);
	}

	private static float invokeFloat(Object target, Method method) {
		try {
			Object value = method.invoke(target);
			return value instanceof Number number ? number.floatValue() : 0.0F;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return 0.0F;
		}
	}

	/**
	 * First asks the binding directly; otherwise maps it to a button index and asks the
	 * controller, where index -1 means unbound and yields false.
	 */
	private static boolean isBindingDown(Object binding, Object controller) {
		if (binding == null) return false;

		if (bindingIsButtonDownMethod != null && invokeBoolean(binding, bindingIsButtonDownMethod)) {
			return true;
		}

		if (bindingGetButtonMethod != null && controllerIsButtonPressedMethod != null && controller != null) {
			int button = invokeInt(binding, bindingGetButtonMethod, -1);
			return button >= 0 && invokeBoolean(controller, controllerIsButtonPressedMethod, button);
		}

		return false;
	}

	/**
	 * Tries each reset method that was found; any that are null are skipped.
	 */
	private static void consumeUseBindingState() {
		// Clears the Use binding's pressed state so normal block placement/use logic does not also fire
		// while the button is reused as the drag button.
		try {
			if (useItemBinding == null) return;
			if (bindingResetPressedStateMethod != null) {
				bindingResetPressedStateMethod.invoke(useItemBinding);
			}
			if (bindingSetPressedMethod != null) {
				bindingSetPressedMethod.invoke(useItemBinding, false);
			}
			if (bindingStaticSetButtonStateByBindingMethod != null) {
				bindingStaticSetButtonStateByBindingMethod.invoke(null, useItemBinding, false);
			}
			// Needs both the static setter and getButton; a negative index is skipped.
			if (bindingStaticSetButtonStateByButtonMethod != null && bindingGetButtonMethod != null) {
				int button = invokeInt(useItemBinding, bindingGetButtonMethod, -1);
				if (button >= 0) {
					bindingStaticSetButtonStateByButtonMethod.invoke(null, button, false);
				}
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// Best effort; failures are ignored.
		}
	}

	private static int invokeInt(Object target, Method method, int fallback) {
		try {
			Object value = method.invoke(target);
			return value instanceof Number number ? number.intValue() : fallback;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return fallback;
		}
	}

	private static boolean invokeBoolean(Object target, Method method, Object... args) {
		try {
			Object value = method.invoke(target, args);
			return value instanceof Boolean bool && bool;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Tries the hit block first, then the 27 blocks of the 3x3x3 cube around it, accepting the
	 * first supported block whose shape bounds, grown by 0.12, contain the hit point.
	 */
	private static Target findTargetFromHit(Minecraft minecraft, BlockHitResult hit) {
		BlockPos base = hit.getBlockPos();
		Target direct = findTargetFromPos(minecraft, base);
		if (direct != null) return direct;

		Vec3 hitLocation = hit.getLocation();
		for (BlockPos candidate : BlockPos.betweenClosed(base.offset(-1, -1, -1), base.offset(1, 1, 1))) {
			Target nearby = findTargetFromPos(minecraft, candidate);
			if (nearby == null) continue;

			VoxelShape shape = nearby.state.getShape(minecraft.level, nearby.pos);
			// An empty shape falls back to the full unit cube at that position.
			AABB bounds = shape.isEmpty() ? new AABB(nearby.pos) : shape.bounds().move(nearby.pos);
			if (bounds.inflate(0.12D).contains(hitLocation)) {
				return nearby;
			}
		}

		return null;
	}

	private static Target findTargetFromPos(Minecraft minecraft, BlockPos pos) {
		if (minecraft.level == null || pos == null) return null;
		BlockState state = minecraft.level.getBlockState(pos);
		// immutable copies the position, since betweenClosed reuses one mutable position across
		// iterations.
		return LeverAccess.isSupported(state) ? new Target(pos.immutable(), state) : null;
	}

	/**
	 * Pairs a supported lever's position with the block state read at lookup time.
	 */
	private static final class Target {
		private final BlockPos pos;
		private final BlockState state;

		private Target(BlockPos pos, BlockState state) {
			this.pos = pos;
			this.state = state;
		}
	}
}
