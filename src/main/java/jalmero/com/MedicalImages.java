/*
 * Registers a set of server chat commands that load a volume image, report on it and draw slices
 * of it into the world as blocks. /mi_load lists or loads a file from the medicalimages folder
 * under the game directory into the shared img field. /mi_series reloads the same file with
 * another DICOM series, and /mi_unload clears it; every other command reads img and can only
 * report that nothing is loaded until a load succeeds. The drawing commands map a chosen axis to a
 * 2D plane, test each voxel against an open (value_min, value_max) range and place one block per
 * passing voxel, stepping in negative X and Z from the player. The central variants first reduce
 * the mask to one connected region through findCentralComponent, and the auto-colour variants pick
 * each block through getScaleColorBlock.
 */
package jalmero.com;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockInput;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entry point whose command lambdas all read and write the same two instance fields, so the
 * loaded volume is shared by every command source on the server: one player's /mi_load changes
 * what every later drawing command uses.
 */
public class MedicalImages implements ModInitializer {

	/**
	 * Used both as the logger name and as the name of the folder under the game directory that
	 * /mi_load lists and its suggestions scan.
	 */
	public static final String MOD_ID = "medicalimages";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Null until a /mi_load succeeds; replaced by /mi_series and set back to null by /mi_unload.
	 * Every command that reads it checks for null first and exits early with a message.
	 */
	MedicalImage img;
	/**
	 * The name last passed to CTLoader.load with success. /mi_series needs it to reload the same
	 * file with a different series index, so it is only assigned after the load returned without
	 * throwing.
	 */
	String loaded_filename;

	@Override
	public void onInitialize() {
		// Throwable rather than Exception is caught because a missing native library is reported
		// as an Error; catching it lets initialisation go on to register all commands even when
		// the library can't be loaded.
		try {
			OpenCvLoader.load();
		} catch (Throwable e) {
			LOGGER.error("Failed to load OpenCV native library", e);
		}

		// ImageIO.scanForPlugins makes ImageIO look again for service providers on the class path,
		// so image readers shipped with the mod's dependencies are registered before any file is
		// read.
		ImageIO.scanForPlugins();

		// The callback runs each time the server builds its command tree, not just once. The
		// mi_load node has two paths: with no argument it lists candidate files, and with
		// file_name it loads one.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_load")
								.requires(source -> source.hasPermission(2))
								.executes(context -> {
									// Resolves to <game directory>/medicalimages; the suggestion
									// provider below resolves the same path, so listing,
									// completion and loading all look in one place.
									Path directory =
											FabricLoader.getInstance()
													.getGameDir()
													.resolve(MOD_ID);

									try {
										// createDirectories does nothing when the folder exists,
										// so on first use an empty folder is made and the command
										// reports that no files were found instead of Files.list
										// failing on a missing path.
										Files.createDirectories(directory);

										// Files.list returns a stream that holds an open directory
										// handle; try-with-resources closes it even if the filter
										// or sort throws.
										try (Stream<Path> files = Files.list(directory)) {
											// Keeps only the bare file names, sorted in natural
											// String order, which is case-sensitive: a name
											// starting with a capital letter comes before any name
											// starting with a lowercase letter.
											List<String> niftiFiles = files
													.filter(path -> {
														// Directories pass regardless of their name, so
														// subfolders appear in the list next to .nii and
														// .nii.gz files and can be given to /mi_load as
														// file_name.
														if (Files.isDirectory(path)) {
															return true;
														}

														// Lowercasing with Locale.ROOT makes the extension
														// test case-insensitive, so "SCAN.NII.GZ" matches,
														// and keeps the result independent of the server's
														// default locale.
														String name =
																path.getFileName()
																		.toString()
																		.toLowerCase(Locale.ROOT);

														return (name.endsWith(".nii")
																|| name.endsWith(".nii.gz")
														);
													})
													.map(path -> path.getFileName().toString())
													.sorted()
													.toList();

											// An empty result gets its own message; the command
											// still returns 1, because finding nothing is not
											// treated as an error.
											if (niftiFiles.isEmpty()) {
												context.getSource().sendSuccess(
														() -> Component.literal(
																"No NIfTI files found."
														),
														false
												);
											} else {
												// All names go into one chat message, one per line,
												// under a header line.
												context.getSource().sendSuccess(
														() -> Component.literal(
																"Available NIfTI files:\n"
																		+ String.join(
																		"\n",
																		niftiFiles
																)
														),
														false
												);
											}
										}

										// Success is reported whenever the folder could be created
										// and listed; only an IOException from those two steps
										// leads to a return of 0.
										return 1;

									} catch (IOException e) {
										// The raw exception message is shown without the folder
										// path, so the player sees only what the file system
										// reported.
										context.getSource().sendFailure(
												Component.literal(
														e.getMessage()
												)
										);
										return 0;
									}
								})
								.then(
										Commands.argument(
														"file_name",
														StringArgumentType.string()
												)
												.suggests((context, builder) -> {
													// Tab completion repeats the listing filter so that
													// it offers exactly the names the bare /mi_load
													// would print.
													Path directory =
															FabricLoader.getInstance()
																	.getGameDir()
																	.resolve(MOD_ID);

													try {
														// Creating the folder here too means completion
														// works before the bare command has ever been run.
														Files.createDirectories(directory);

														try (Stream<Path> files = Files.list(directory)) {
															files
																	.filter(path -> {
																		if (Files.isDirectory(path)) {
																			return true;
																		}

																		String name =
																				path.getFileName()
																						.toString()
																						.toLowerCase(Locale.ROOT);

																		return name.endsWith(".nii")
																				|| name.endsWith(".nii.gz");
																	})
																	.map(path -> path.getFileName().toString())
																	.sorted()
																	.forEach(builder::suggest);
														}
													} catch (IOException e) {
														// On an I/O error only a stack trace is printed to
														// standard error; any names added to the builder
														// before the failure are still returned below.
														e.printStackTrace();
													}

													// buildFuture wraps whatever suggestions were added,
													// possibly none, in an already completed future.
													return builder.buildFuture();
												})
												.executes(context -> {
													// StringArgumentType.string() accepts a single
													// unquoted word or a quoted phrase, so file names
													// containing spaces must be typed in quotes.
													String filename =
															StringArgumentType.getString(
																	context,
																	"file_name"
															);	

													try {
														// The name is passed to CTLoader.load exactly as
														// typed. If the load throws, this assignment never
														// happens and the previously loaded image and name
														// stay in place.
														img = CTLoader.load(filename);
														// Set only after the load returned, so img and
														// loaded_filename always describe the same file.
														loaded_filename = filename;

														// The sizes are copied into locals so the message
														// supplier below captures the values of this load,
														// not whatever img holds when the supplier is
														// evaluated.
														int sizeX = img.sizeX;
														int sizeY = img.sizeY;
														int sizeZ = img.sizeZ;

														context.getSource().sendSuccess(
																() -> Component.literal(
																		"Loaded %s: %d x %d x %d".formatted(
																				filename,
																				sizeX,
																				sizeY,
																				sizeZ
																		)
																),
																false
														);

														// For DICOM input one more line summarises the
														// series that was picked: its index over the total
														// number of series, description, modality and slice
														// count.
														if (img.isDicom()) {
															DicomSeriesInfo series =
																	img.getSelectedDicomSeriesInfo();

															// Read once here and captured by both messages
															// below; a count above one triggers the hint to use
															// /mi_series.
															int seriesCount =
																	img.getDicomSeriesInfos().size();

															context.getSource().sendSuccess(
																	() -> Component.literal(
																			"DICOM series " +
																					series.index() +
																					"/" +
																					seriesCount +
																					": " +
																					series.description() +
																					" [" +
																					series.modality() +
																					"], " +
																					series.sliceCount() +
																					" slices"
																	),
																	false
															);

															// With a single series there is nothing to choose
															// from, so the hint is only sent when the count is
															// at least two.
															if (seriesCount > 1) {
																context.getSource().sendSuccess(
																		() -> Component.literal(
																				"Multiple series detected. Use /mi_series to list them."
																		),
																		false
																);
															}
														}

														return 1;
													} catch (IOException e) {
														// The failure message names the file and passes on
														// the loader's message; returning 0 marks the
														// command as failed while the earlier state is
														// untouched.
														context.getSource().sendFailure(
																Component.literal(
																		"Couldn't load " +
																				filename +
																				": " +
																				e.getMessage()
																)
														);
														// Only IOException is caught here; any other
														// exception from the loader propagates to the
														// command dispatcher.
														return 0;
													}
												})
								)
				)
		);

		// /mi_info only reports; it never changes img and returns 1 whether or not anything is
		// loaded.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_info")
								.requires(source -> source.hasPermission(2))
								.executes(context -> {
									// Without this check the size reads below would throw on a
									// null img.
									if (img != null) {
										// Copied into locals for the same reason as in /mi_load:
										// the supplier then captures fixed values.
										int sizeX = img.sizeX;
										int sizeY = img.sizeY;
										int sizeZ = img.sizeZ;

										context.getSource().sendSuccess(
												() -> Component.literal(
														"Loaded %s: %d x %d x %d".formatted(
																loaded_filename,
																sizeX,
																sizeY,
																sizeZ
														)
												),
												false
										);

										// The DICOM block is only added for DICOM images, since
										// getSelectedDicomSeriesInfo is not called for other
										// input.
										if (img.isDicom()) {
											DicomSeriesInfo series =
													img.getSelectedDicomSeriesInfo();

											// A negative seriesNumber is shown as "?", so negative
											// values act as "not present". Unlike the locals
											// above, img.getDicomSeriesInfos() is read inside the
											// supplier when the message is built.
											context.getSource().sendSuccess(
													() -> Component.literal(
															"DICOM series: " +
																	series.index() +
																	"/" +
																	img.getDicomSeriesInfos().size() +
																	"\nSeriesNumber: " +
																	(
																			series.seriesNumber() >= 0
																					? series.seriesNumber()
																					: "?"
																	) +
																	"\nDescription: " +
																	series.description() +
																	"\nModality: " +
																	series.modality() +
																	"\nSlices: " +
																	series.sliceCount() +
																	"\nResolution: " +
																	series.columns() +
																	" x " +
																	series.rows()
													),
													false
											);
										}
									} else {
										// Reported as a normal message with a return of 1 rather
										// than as a failure.
										context.getSource().sendSuccess(
												() -> Component.literal(
														"Nothing is loaded - use /mi_load command."
												),
												false
										);
									}

									return 1;
								})
				)
		);

		// Bare /mi_series lists every series of the loaded DICOM file; /mi_series <index> reloads
		// the file with that series chosen.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_series")
								.requires(source -> source.hasPermission(2))
								.executes(context -> {
									// Checked before isDicom so that isDicom is never called on a
									// null img.
									if (img == null) {
										context.getSource().sendFailure(
												Component.literal(
														"Nothing is loaded - use /mi_load."
												)
										);
										return 0;
									}

									// Non-DICOM images have no series list, so the command fails
									// with 0 instead of printing an empty list.
									if (!img.isDicom()) {
										context.getSource().sendFailure(
												Component.literal(
														"Loaded image is not DICOM."
												)
										);
										return 0;
									}

									// Taken once so the loop and the header describe the same
									// list.
									List<DicomSeriesInfo> seriesList =
											img.getDicomSeriesInfos();

									context.getSource().sendSuccess(
											() -> Component.literal(
													"DICOM series in " +
															loaded_filename +
															":"
											),
											false
									);

									// Every series produces four separate chat messages: name
									// line, numbering and size, timing values with a shortened
									// UID, and the image type.
									for (DicomSeriesInfo series : seriesList) {
										// The currently selected series gets "* " in front; the
										// others get two spaces so their text lines up.
										String marker =
												series.selected()
														? "* "
														: "  ";

										// Negative numbers mean absent and are shown as "?"; for
										// example -1 prints "?" while 0 prints "0".
										String seriesNumber =
												series.seriesNumber() >= 0
														? Integer.toString(series.seriesNumber())
														: "?";

										// Same negative-means-absent rule as for the series
										// number.
										String acquisitionNumber =
												series.acquisitionNumber() >= 0
														? Integer.toString(series.acquisitionNumber())
														: "?";

										// NaN marks a missing timing value. Present values are
										// printed with two decimals using the JVM default locale,
										// so 2000.0 prints as "2000.00", or "2000,00" where the
										// locale uses a decimal comma.
										String tr =
												Double.isNaN(series.repetitionTime())
														? "?"
														: "%.2f".formatted(series.repetitionTime());

										// Same NaN rule and formatting as TR.
										String te =
												Double.isNaN(series.echoTime())
														? "?"
														: "%.2f".formatted(series.echoTime());

										// Same NaN rule and formatting as TR.
										String ti =
												Double.isNaN(series.inversionTime())
														? "?"
														: "%.2f".formatted(series.inversionTime());

										// The bracketed series.index() here is the number accepted
										// by /mi_series <index> and offered by its suggestions.
										String line1 =
												marker +
														"[" +
														series.index() +
														"] " +
														series.description() +
														" [" +
														series.modality() +
														"]";

										String line2 =
												"    Series=" +
														seriesNumber +
														" | Acquisition=" +
														acquisitionNumber +
														" | " +
														series.sliceCount() +
														" slices | " +
														series.columns() +
														"x" +
														series.rows();

										// UIDs are cut down by shortUid so the line stays
										// readable; null or blank UIDs show as "?".
										String line3 =
												"    TR=" +
														tr +
														" | TE=" +
														te +
														" | TI=" +
														ti +
														" | UID " +
														shortUid(series.uid());

										// The image type is printed exactly as the series info
										// returns it, with no formatting.
										String line4 =
												"    ImageType: " +
														series.imageType();

										// The four line strings are effectively final, which lets
										// each supplier capture them; every line is its own chat
										// message.
										context.getSource().sendSuccess(() -> Component.literal(line1), false);
										context.getSource().sendSuccess(() -> Component.literal(line2), false);
										context.getSource().sendSuccess(() -> Component.literal(line3), false);
										context.getSource().sendSuccess(() -> Component.literal(line4), false);
									}

									// Listing always succeeds once a DICOM image is loaded, even
									// if the list is empty.
									return 1;
								})
								.then(
										Commands.argument(
														"index",
														IntegerArgumentType.integer(1)
												)
												.suggests((context, builder) -> {
													// Without a loaded DICOM image there is nothing to
													// suggest, so an empty result is returned.
													if (img == null || !img.isDicom()) {
														return builder.buildFuture();
													}

													for (DicomSeriesInfo series : img.getDicomSeriesInfos()) {
														// Suggests each series' index value as an integer,
														// in the order the list holds them.
														builder.suggest(series.index());
													}

													return builder.buildFuture();
												})
												.executes(context -> {
													// loaded_filename is checked as well because the
													// reload below needs the file name, not just the
													// image.
													if (img == null || loaded_filename == null) {
														context.getSource().sendFailure(
																Component.literal(
																		"Nothing is loaded."
																)
														);
														return 0;
													}

													if (!img.isDicom()) {
														context.getSource().sendFailure(
																Component.literal(
																		"Loaded image is not DICOM."
																)
														);
														return 0;
													}

													// IntegerArgumentType.integer(1) already rejects
													// values below 1 while parsing, so this handler only
													// ever sees index >= 1.
													int index =
															IntegerArgumentType.getInteger(
																	context,
																	"index"
															);

													int seriesCount =
															img.getDicomSeriesInfos().size();

													// In practice only the upper bound can fail here:
													// with 3 series, index 4 is rejected with "Series
													// index must be between 1 and 3" and nothing is
													// reloaded.
													if (index < 1 || index > seriesCount) {
														context.getSource().sendFailure(
																Component.literal(
																		"Series index must be between 1 and " +
																				seriesCount
																)
														);
														return 0;
													}

													try {
														// Reloads the whole file with the chosen series. img
														// is replaced only if the load returns; on
														// IOException the previous image stays selected, and
														// loaded_filename is left unchanged in both cases.
														img = CTLoader.load(
																loaded_filename,
																index
														);

														DicomSeriesInfo series =
																img.getSelectedDicomSeriesInfo();

														// These suppliers read the img field, which now
														// holds the newly loaded image, so the series count
														// and sizes reported are those of the new load.
														context.getSource().sendSuccess(
																() -> Component.literal(
																		"Selected DICOM series " +
																				series.index() +
																				"/" +
																				img.getDicomSeriesInfos().size() +
																				": " +
																				series.description() +
																				" [" +
																				series.modality() +
																				"], " +
																				series.sliceCount() +
																				" slices, " +
																				series.columns() +
																				"x" +
																				series.rows()
																),
																false
														);
														// The volume sizes are reported because a different
														// series can have different dimensions from the one
														// loaded before.
														context.getSource().sendSuccess(
																() -> Component.literal(
																		"Image dimensions: " +
																				img.sizeX +
																				" x " +
																				img.sizeY +
																				" x " +
																				img.sizeZ
																),
																false
														);

														return 1;
													} catch (IOException e) {
														// The message names the requested index; the
														// previously selected series remains active.
														context.getSource().sendFailure(
																Component.literal(
																		"Couldn't load series " +
																				index +
																				": " +
																				e.getMessage()
																)
														);
														return 0;
													}
												})
								)
				)
		);

		// /mi_unload drops both references so later commands report that nothing is loaded; it
		// returns 1 even if nothing was loaded before.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_unload")
								.requires(source -> source.hasPermission(2))
								.executes(
										context -> {
											img = null;
											loaded_filename = null;

											context.getSource().sendSuccess(
													() -> Component.literal(
															"Unloaded file."
													),
													false
											);

											return 1;
										}
								)
				)
		);

		// /mi_layer draws one slice at the player's height. The block argument is built with
		// registryAccess because BlockStateArgument needs the registries to resolve block names.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_layer")
								.requires(source -> source.hasPermission(2))
								.then(
										Commands.argument(
														"axis",
														StringArgumentType.word()
												)
												.suggests((context, builder) -> {
													// These are only suggestions;
													// StringArgumentType.word() accepts any single word,
													// so the axis is validated by the switch in the
													// handler.
													builder.suggest("x");
													builder.suggest("y");
													builder.suggest("z");
													return builder.buildFuture();
												})
												.then(
														Commands.argument(
																		"layer",
																		IntegerArgumentType.integer(1)
																)
																.then(
																		Commands.argument(
																						"value_min",
																						IntegerArgumentType.integer()
																				)
																				.then(
																						Commands.argument(
																										"value_max",
																										IntegerArgumentType.integer()
																								)
																								.then(
																										Commands.argument(
																														"block",
																														BlockStateArgument.block(
																																registryAccess
																														)
																												)
																												.executes(context -> {
																													// Nothing loaded is reported as a plain message with
																													// a return of 1, not as a failure.
																													if (img == null) {
																														context.getSource().sendSuccess(
																																() -> Component.literal(
																																		"Nothing is loaded - use /mi_load command"
																																),
																																false
																														);
																														return 1;
																													}

																													// Lowercased so "X", "Y" and "Z" are accepted too;
																													// the switch below only knows the lowercase forms.
																													String axis =
																															StringArgumentType.getString(
																																	context,
																																	"axis"
																															)
																																	.toLowerCase();

																													int layer_1_based =
																															IntegerArgumentType.getInteger(
																																	context,
																																	"layer"
																															);

																													// The typed layer counts from 1, while img.get
																													// indexes from 0: layer 1 becomes index 0 and layer
																													// 120 becomes index 119.
																													int layer =
																															layer_1_based - 1;

																													int valueMin =
																															IntegerArgumentType.getInteger(
																																	context,
																																	"value_min"
																															);

																													int valueMax =
																															IntegerArgumentType.getInteger(
																																	context,
																																	"value_max"
																															);

																													BlockInput block =
																															BlockStateArgument.getBlock(
																																	context,
																																	"block"
																															);

																													// axisSize1 is the number of slices along the chosen
																													// axis; axisSize2 and axisSize3 are the plane
																													// extents, in the ascending order of the two
																													// remaining axes, which is also the argument order
																													// used with img.get below. For axis z on a
																													// 512x512x120 volume: 120 slices, i over 512 X
																													// values, j over 512 Y values.
																													int axisSize1;
																													int axisSize2;
																													int axisSize3;

																													switch (axis) {
																														case "x" -> {
																															axisSize1 = img.sizeX;
																															axisSize2 = img.sizeY;
																															axisSize3 = img.sizeZ;
																														}

																														case "y" -> {
																															axisSize1 = img.sizeY;
																															axisSize2 = img.sizeX;
																															axisSize3 = img.sizeZ;
																														}

																														case "z" -> {
																															axisSize1 = img.sizeZ;
																															axisSize2 = img.sizeX;
																															axisSize3 = img.sizeY;
																														}

																														// Returning here before the sizes are used is what
																														// lets the compiler accept the three locals as
																														// definitely assigned.
																														default -> {
																															context.getSource().sendFailure(
																																	Component.literal(
																																			"Invalid axis. Use x, y or z."
																																	)
																															);
																															return 0;
																														}
																													}

																													// The parser already keeps layer at 0 or more, so
																													// only the upper bound can fail: on an axis with 120
																													// slices, layer 121 gives index 120 and is rejected.
																													if (layer < 0 || layer >= axisSize1) {
																														context.getSource().sendFailure(
																																Component.literal(
																																		"Layer out of bounds. Axis " + axis+ " has " + axisSize1 + " layers."
																																)
																														);
																														return 0;
																													}

																													context.getSource().sendSuccess(
																															() -> Component.literal(
																																	"Placing layer %d along %s axis.".formatted(
																																			layer_1_based,
																																			axis
																																	)
																															),
																															false
																													);

																													// Needs a player as the command source; from the
																													// console getPlayer() is null and requireNonNull
																													// throws a NullPointerException before the try
																													// below.
																													Vec3 pos = Objects.requireNonNull(context.getSource().getPlayer()).position();
																													ServerLevel world = context.getSource().getLevel();

																													// Counts every placement made by the loop for the
																													// final message.
																													int blocksPlaced = 0;

																													try {
																														// One voxel maps to one block with no scaling. World
																														// X decreases as i grows and world Z decreases as j
																														// grows, so the slice extends from the player
																														// towards negative X and negative Z.
																														for (int i = 0; i < axisSize2; i++) {
																															for (int j = 0; j < axisSize3; j++) {
																																// The chosen slice index goes in the slot of its
																																// axis, and i and j fill the other two slots in
																																// ascending axis order, matching axisSize2 and
																																// axisSize3.
																																double value =
																																		switch (axis) {
																																			case "x" -> img.get(layer, i, j);
																																			case "y" -> img.get(i, layer, j);
																																			case "z" -> img.get(i, j, layer);
																																			// Unreachable, because the axis was validated above;
																																			// a switch expression over a String still needs a
																																			// default branch.
																																			default -> throw new IllegalStateException();
																																		};

																																// The range is open at both ends. With value_min 100
																																// and value_max 300, a voxel of exactly 100 or 300
																																// is skipped, while 100.5 and 299 are placed.
																																if (value > valueMin && value < valueMax) {
																																	// Every block lands at the player's Y. The (int)
																																	// casts on the position truncate toward zero.
																																	BlockPos bp = new BlockPos(
																																			(int) pos.x - i,
																																			(int) pos.y,
																																			(int) pos.z - j
																																	);

																																	// BlockInput.place sets the parsed block state.
																																	// Block.UPDATE_CLIENTS sends the change to clients
																																	// but leaves out the flag that notifies neighbouring
																																	// blocks.
																																	block.place(
																																			world,
																																			bp,
																																			Block.UPDATE_CLIENTS
																																	);

																																	blocksPlaced++;
																																}
																															}
																														}
																													} catch (Exception e) {
																														LOGGER.error(
																																"Error while placing medical image layer",
																																e
																														);
																														context.getSource().sendFailure(
																																Component.literal(
																																		"Failed: " + e.getClass().getSimpleName()+ ": " + e.getMessage()
																																)
																														);
																														return 0;
																													}

																													// An effectively final copy is needed because the
																													// message supplier can't capture the changing
																													// counter.
																													int finalBlocksPlaced = blocksPlaced;
																													context.getSource().sendSuccess(
																															() -> Component.literal(
																																	"Finished. Placed "+ finalBlocksPlaced + " blocks."
																															),
																															false
																													);

																													return 1;
																												})
																								)
																				)
																)
												)
								)
				)
		);

		// /mi_layers stacks several consecutive slices, one per block height, starting at the
		// player's block position and going up.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_layers")
								.requires(source -> source.hasPermission(2))
								.then(
										Commands.argument(
														"axis",
														StringArgumentType.word()
												)
												.suggests((context, builder) -> {
													builder.suggest("x");
													builder.suggest("y");
													builder.suggest("z");
													return builder.buildFuture();
												})
												.then(
														Commands.argument(
																		"start_layer",
																		IntegerArgumentType.integer(1)
																)
																.then(
																		Commands.argument(
																						"value_min",
																						IntegerArgumentType.integer()
																				)
																				.then(
																						Commands.argument(
																										"value_max",
																										IntegerArgumentType.integer()
																								)
																								.then(
																										Commands.argument(
																														"n_layers",
																														IntegerArgumentType.integer()
																												)
																												.then(
																														Commands.argument(
																																		"block",
																																		BlockStateArgument.block(
																																				registryAccess
																																		)
																																)
																																.then(
																																		Commands.argument(
																																						"upwards",
																																						BoolArgumentType.bool()
																																				)
																																				.executes(context -> {
																																					// Same rule as /mi_layer: nothing loaded gives a
																																					// plain message and a return of 1.
																																					if (img == null) {
																																						context.getSource().sendSuccess(
																																								() -> Component.literal(
																																										"Nothing is loaded - use /mi_load command"
																																								),
																																								false
																																						);
																																						return 1;
																																					}

																																					String axis =
																																							StringArgumentType.getString(
																																									context,
																																									"axis"
																																							)
																																									.toLowerCase();

																																					// Kept as typed for the progress message, which
																																					// therefore shows the 1-based start.
																																					int layerNumber =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"start_layer"
																																							);

																																					int layer =
																																							layerNumber - 1;

																																					int valueMin =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"value_min"
																																							);

																																					int valueMax =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"value_max"
																																							);

																																					// n_layers has no lower bound in its parser, unlike
																																					// start_layer, which is why it is checked explicitly
																																					// below.
																																					int nLayers =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"n_layers"
																																							);

																																					BlockInput block =
																																							BlockStateArgument.getBlock(
																																									context,
																																									"block"
																																							);

																																					// upwards only decides which slice goes on which
																																					// height; the stack always grows upward from the
																																					// player's Y.
																																					boolean upwards =
																																							BoolArgumentType.getBool(
																																									context,
																																									"upwards"
																																							);

																																					int axisSize1;
																																					int axisSize2;
																																					int axisSize3;

																																					switch (axis) {
																																						case "x" -> {
																																							axisSize1 = img.sizeX;
																																							axisSize2 = img.sizeY;
																																							axisSize3 = img.sizeZ;
																																						}

																																						case "y" -> {
																																							axisSize1 = img.sizeY;
																																							axisSize2 = img.sizeX;
																																							axisSize3 = img.sizeZ;
																																						}

																																						case "z" -> {
																																							axisSize1 = img.sizeZ;
																																							axisSize2 = img.sizeX;
																																							axisSize3 = img.sizeY;
																																						}

																																						default -> {
																																							context.getSource().sendFailure(
																																									Component.literal(
																																											"Invalid axis. Use x, y or z."
																																									)
																																							);

																																							return 0;
																																						}
																																					}

																																					// Zero or negative counts are rejected here, since
																																					// the parser accepts any integer.
																																					if (nLayers <= 0) {
																																						context.getSource().sendFailure(
																																								Component.literal(
																																										"n_layers must be greater than 0."
																																								)
																																						);

																																						return 0;
																																					}

																																					// The range [layer, layer + nLayers) must fit in the
																																					// axis. With 100 slices and start_layer 95 (index
																																					// 94), 6 layers cover indices 94..99 and pass, while
																																					// 7 would need index 100 and are refused.
																																					if (
																																							layer < 0 ||
																																									layer + nLayers > axisSize1
																																					) {
																																						context.getSource().sendFailure(
																																								Component.literal(
																																										"Requested layers exceed image bounds. Axis " + axis + " has " + axisSize1 + " layers."
																																								)
																																						);

																																						return 0;
																																					}

																																					context.getSource().sendSuccess(
																																							() -> Component.literal(
																																									"Placing " + nLayers + " layers from " + layerNumber + " along " + axis + " axis."
																																							),
																																							false
																																					);

																																					// blockPosition gives the block the player stands
																																					// in, with coordinates rounded down to the block
																																					// grid; X, Y and Z of the stack are all taken from
																																					// it.
																																					BlockPos playerPos =
																																							Objects.requireNonNull(
																																									context.getSource().getPlayer()
																																							).blockPosition();

																																					ServerLevel world =
																																							context.getSource().getLevel();

																																					// The lowest layer is drawn at the player's own
																																					// block height.
																																					int baseY =
																																							playerPos.getY();

																																					// Running total over all layers, used for the final
																																					// message.
																																					int totalBlocksPlaced = 0;

																																					try {
																																						// offset selects both the world height and, through
																																						// upwards, the source slice.
																																						for (int offset = 0; offset < nLayers; offset++) {
																																							// Layer k of the stack goes k blocks above the
																																							// player: with the player at Y 64, offsets 0, 1, 2
																																							// go to Y 64, 65, 66.
																																							int worldY =
																																									baseY + offset;

																																							// With upwards true the start slice is at the
																																							// bottom; with false the order is reversed. Example:
																																							// index 9 and 3 layers, downwards, gives slices 11,
																																							// 10, 9 for offsets 0, 1, 2.
																																							int sourceLayer =
																																									upwards
																																											? layer + offset
																																											: layer + (nLayers - 1 - offset);

																																							for (int i = 0; i < axisSize2; i++) {
																																								for (int j = 0; j < axisSize3; j++) {
																																									double value =
																																											switch (axis) {
																																												// Same axis-to-argument mapping as in /mi_layer,
																																												// with sourceLayer in the slot of the chosen axis.
																																												case "x" -> img.get(sourceLayer, i, j);
																																												case "y" -> img.get(i, sourceLayer, j);
																																												case "z" -> img.get(i, j, sourceLayer);
																																												default -> throw new IllegalStateException();
																																											};

																																									// Open range at both ends, as in /mi_layer.
																																									if (value > valueMin && value < valueMax) {
																																										// Every layer uses the same X and Z footprint; only
																																										// Y changes from layer to layer.
																																										BlockPos bp = new BlockPos(
																																												playerPos.getX() - i,
																																												worldY,
																																												playerPos.getZ() - j
																																										);

																																										block.place(
																																												world,
																																												bp,
																																												Block.UPDATE_CLIENTS
																																										);

																																										totalBlocksPlaced++;
																																									}
																																								}
																																							}
																																						}
																																					} catch (Exception e) {
																																						LOGGER.error(
																																								"Error while placing medical image layers", e
																																						);

																																						context.getSource().sendFailure(
																																								Component.literal(
																																										"Failed: " + e.getClass().getSimpleName() + ": " + e.getMessage()
																																								)
																																						);

																																						return 0;
																																					}

																																					int finalTotalBlocksPlaced =
																																							totalBlocksPlaced;

																																					context.getSource().sendSuccess(
																																							() -> Component.literal(
																																									"Finished. Placed " + finalTotalBlocksPlaced + " blocks."
																																							),
																																							false
																																					);

																																					return 1;
																																				})
																																)
																												)
																								)
																				)
																)
												)
								)
				)
		);

		// /mi_voxel_value prints one voxel value to the calling player. The parser limits each
		// coordinate to 1..512, counted from 1 like the layer numbers.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_voxel_value")
								.requires(source -> source.hasPermission(2))
								.then(
										Commands.argument(
														"x",
														IntegerArgumentType.integer(1, 512)
												)
												.then(
														Commands.argument(
																		"y",
																		IntegerArgumentType.integer(1, 512)
																)
																.then(
																		Commands.argument(
																						"z",
																						IntegerArgumentType.integer(1, 512)
																				)
																				.executes(context -> {
																					// Nothing loaded is reported as a plain message with
																					// a return of 1.
																					if (img == null) {
																						context.getSource().sendSuccess(
																								() -> Component.literal(
																										"Nothing is loaded - use /mi_load command"
																								),
																								false
																						);
																						return 1;
																					}

																					int x = IntegerArgumentType.getInteger(context, "x");
																					int y = IntegerArgumentType.getInteger(context, "y");
																					int z = IntegerArgumentType.getInteger(context, "z");

																					try {
																						// The answer goes to the player as a system message
																						// rather than command feedback, so a player source
																						// is required.
																						Objects.requireNonNull(
																								context.getSource().getPlayer()
																						).sendSystemMessage(
																								Component.literal(
																										"%s %s %s: %s".formatted(
																												x,
																												y,
																												z,
																												img.get(x - 1, y - 1, z - 1)
																										)
																								)
																						);
																						return 1;
																					} catch (IOException e) {
																						// A Brigadier command may only throw
																						// CommandSyntaxException, so the checked IOException
																						// from img.get is wrapped in an unchecked exception
																						// and left to the dispatcher.
																						throw new RuntimeException(e);
																					}
																				})
																)
												)
								)
				)
		);

		// /mi_layer_central draws one slice like /mi_layer, but keeps only one connected region of
		// the thresholded pixels, chosen by selection, connectivity, min_size and center_radius.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_layer_central")
								.requires(source -> source.hasPermission(2))
								.then(
										Commands.argument(
														"axis",
														StringArgumentType.word()
												)
												.suggests((context, builder) -> {
													builder.suggest("x");
													builder.suggest("y");
													builder.suggest("z");
													return builder.buildFuture();
												})
												.then(
														Commands.argument(
																		"layer",
																		IntegerArgumentType.integer(1)
																)
																.then(
																		Commands.argument(
																						"value_min",
																						IntegerArgumentType.integer()
																				)
																				.then(
																						Commands.argument(
																										"value_max",
																										IntegerArgumentType.integer()
																								)
																								.then(
																										Commands.argument(
																														"selection",
																														StringArgumentType.word()
																												)
																												.suggests((context, builder) -> {
																													// Suggestions only: word() accepts any word, so the
																													// mode is validated in the handler before any work
																													// is done.
																													builder.suggest("center");
																													builder.suggest("largest");
																													builder.suggest("largest_near_center");
																													return builder.buildFuture();
																												})
																												.then(
																														Commands.argument(
																																		"connectivity",
																																		IntegerArgumentType.integer(4, 8)
																																)
																																.then(
																																		Commands.argument(
																																						"min_size",
																																						IntegerArgumentType.integer(1)
																																				)
																																				.then(
																																						Commands.argument(
																																										"center_radius",
																																										IntegerArgumentType.integer(0)
																																								)
																																								.then(
																																										Commands.argument(
																																														"block",
																																														BlockStateArgument.block(
																																																registryAccess
																																														)
																																												)
																																												.executes(context -> {
																																													// Unlike /mi_layer, nothing loaded is reported as a
																																													// failure with a return of 0.
																																													if (img == null) {
																																														context.getSource().sendFailure(
																																																Component.literal(
																																																		"Nothing is loaded - use /mi_load."
																																																)
																																														);

																																														return 0;
																																													}

																																													String axis =
																																															StringArgumentType.getString(
																																																	context,
																																																	"axis"
																																															)
																																																	.toLowerCase();

																																													int layerNumber =
																																															IntegerArgumentType.getInteger(
																																																	context,
																																																	"layer"
																																															);

																																													int layer =
																																															layerNumber - 1;

																																													int valueMin =
																																															IntegerArgumentType.getInteger(
																																																	context,
																																																	"value_min"
																																															);

																																													int valueMax =
																																															IntegerArgumentType.getInteger(
																																																	context,
																																																	"value_max"
																																															);

																																													BlockInput block =
																																															BlockStateArgument.getBlock(
																																																	context,
																																																	"block"
																																															);

																																													// Lowercased so the comparisons below and the switch
																																													// inside findCentralComponent see the canonical
																																													// names.
																																													String selection =
																																															StringArgumentType.getString(
																																																	context,
																																																	"selection"
																																															)
																																																	.toLowerCase();

																																													int connectivity =
																																															IntegerArgumentType.getInteger(
																																																	context,
																																																	"connectivity"
																																															);

																																													int minSize =
																																															IntegerArgumentType.getInteger(
																																																	context,
																																																	"min_size"
																																															);

																																													// center_radius is only used by largest_near_center;
																																													// 0 there means no radius limit.
																																													int centerRadius =
																																															IntegerArgumentType.getInteger(
																																																	context,
																																																	"center_radius"
																																															);

																																													// The parser accepts every value from 4 to 8, so 5,
																																													// 6 and 7 reach this point and are rejected.
																																													if (
																																															connectivity != 4
																																																	&&
																																																	connectivity != 8
																																													) {
																																														context.getSource().sendFailure(
																																																Component.literal(
																																																		"Connectivity must be 4 or 8."
																																																)
																																														);

																																														return 0;
																																													}

																																													// Validating the mode here means the default branch
																																													// of findCentralComponent's switch is never reached
																																													// from this command.
																																													if (
																																															!selection.equals("center")
																																																	&& !selection.equals("largest")
																																																	&& !selection.equals("largest_near_center")
																																													) {
																																														context.getSource().sendFailure(
																																																Component.literal(
																																																		"Selection must be center, largest or largest_near_center."
																																																)
																																														);

																																														return 0;
																																													}

																																													int axisSize1;
																																													int axisSize2;
																																													int axisSize3;

																																													switch (axis) {
																																														case "x" -> {
																																															axisSize1 = img.sizeX;
																																															axisSize2 = img.sizeY;
																																															axisSize3 = img.sizeZ;
																																														}
																																														case "y" -> {
																																															axisSize1 = img.sizeY;
																																															axisSize2 = img.sizeX;
																																															axisSize3 = img.sizeZ;
																																														}
																																														case "z" -> {
																																															axisSize1 = img.sizeZ;
																																															axisSize2 = img.sizeX;
																																															axisSize3 = img.sizeY;
																																														}
																																														default -> {
																																															context.getSource().sendFailure(
																																																	Component.literal(
																																																			"Invalid axis. Use x, y or z."
																																																	)
																																															);

																																															return 0;
																																														}
																																													}

																																													// Same bounds rule as /mi_layer; the parser already
																																													// guarantees layer >= 0.
																																													if (
																																															layer < 0 ||
																																																	layer >= axisSize1
																																													) {
																																														context.getSource().sendFailure(
																																																Component.literal(
																																																		"Layer out of bounds."
																																																)
																																														);

																																														return 0;
																																													}

																																													try {
																																														// The mask is indexed [i][j] in the same plane order
																																														// that is used when placing blocks, so mask
																																														// positions map straight to world offsets.
																																														boolean[][] mask =
																																																new boolean[axisSize2][axisSize3];

																																														for (int i = 0; i < axisSize2; i++) {
																																															for (int j = 0; j < axisSize3; j++) {
																																																double value =
																																																		switch (axis) {
																																																			case "x" -> img.get(layer, i, j);
																																																			case "y" -> img.get(i, layer, j);
																																																			case "z" -> img.get(i, j, layer);
																																																			default -> throw new IllegalStateException();
																																																		};

																																																// Same open range as the other drawing commands:
																																																// true only for values strictly between the two
																																																// bounds.
																																																mask[i][j] =
																																																		value > valueMin && value < valueMax;
																																															}
																																														}

																																														// Returns a new array of the same size in which only
																																														// the chosen component is true; if no component
																																														// qualifies, every cell is false and no blocks are
																																														// placed.
																																														boolean[][] central =
																																																findCentralComponent(
																																																		mask,
																																																		selection,
																																																		connectivity,
																																																		minSize,
																																																		centerRadius
																																																);

																																														// The player position is read only after the mask
																																														// work; this try catches only IOException, so a
																																														// missing player propagates as a
																																														// NullPointerException.
																																														Vec3 pos =
																																																Objects.requireNonNull(
																																																		context.getSource().getPlayer()
																																																).position();

																																														ServerLevel world =
																																																context.getSource().getLevel();

																																														int blocksPlaced = 0;

																																														// Placement walks the whole plane again but places
																																														// only where the kept component is true, using the
																																														// same negative X and Z offsets as /mi_layer.
																																														for (int i = 0; i < axisSize2; i++) {
																																															for (int j = 0; j < axisSize3; j++) {
																																																if (central[i][j]) {
																																																	BlockPos bp =
																																																			new BlockPos(
																																																					(int) pos.x - i,
																																																					(int) pos.y,
																																																					(int) pos.z - j
																																																			);

																																																	block.place(
																																																			world,
																																																			bp,
																																																			Block.UPDATE_CLIENTS
																																																	);

																																																	blocksPlaced++;
																																																}
																																															}
																																														}

																																														// Effectively final copy for the message supplier.
																																														int finalBlocksPlaced = blocksPlaced;
																																														context.getSource().sendSuccess(
																																																() -> Component.literal(
																																																		"Placed central component: " + finalBlocksPlaced + " blocks."
																																																),
																																																false
																																														);

																																														return 1;
																																													} catch (IOException e) {
																																														// Wraps img.get's checked exception for the same
																																														// reason as in /mi_voxel_value; blocks already
																																														// placed are not undone.
																																														throw new RuntimeException(e);
																																													}
																																												})
																																								)
																																				)
																																)
																												)
																								)
																				)
																)
												)
								)
				)
		);

		// /mi_layers_central stacks slices like /mi_layers, but filters every slice through
		// findCentralComponent on its own before placing it.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_layers_central")
								.requires(source -> source.hasPermission(2))
								.then(
										Commands.argument(
														"axis",
														StringArgumentType.word()
												)
												.suggests((context, builder) -> {
													builder.suggest("x");
													builder.suggest("y");
													builder.suggest("z");

													return builder.buildFuture();
												})
												.then(
														Commands.argument(
																		"start_layer",
																		IntegerArgumentType.integer(1)
																)
																.then(
																		Commands.argument(
																						"value_min",
																						IntegerArgumentType.integer()
																				)
																				.then(
																						Commands.argument(
																										"value_max",
																										IntegerArgumentType.integer()
																								)
																								.then(
																										Commands.argument(
																														"n_layers",
																														IntegerArgumentType.integer(1)
																												)
																												.then(
																														Commands.argument(
																																		"selection",
																																		StringArgumentType.word()
																																)
																																.suggests((context, builder) -> {
																																	builder.suggest("center");
																																	builder.suggest("largest");
																																	builder.suggest("largest_near_center");

																																	return builder.buildFuture();
																																})
																																.then(
																																		Commands.argument(
																																						"connectivity",
																																						IntegerArgumentType.integer(4, 8)
																																				)
																																				.then(
																																						Commands.argument(
																																										"min_size",
																																										IntegerArgumentType.integer(1)
																																								)
																																								.then(
																																										Commands.argument(
																																														"center_radius",
																																														IntegerArgumentType.integer(0)
																																												)
																																												.then(
																																														Commands.argument(
																																																		"block",
																																																		BlockStateArgument.block(
																																																				registryAccess
																																																		)
																																																)
																																																.then(
																																																		Commands.argument(
																																																						"upwards",
																																																						BoolArgumentType.bool()
																																																				)
																																																				.executes(context -> {
																																																					if (img == null) {
																																																						context.getSource().sendFailure(
																																																								Component.literal(
																																																										"Nothing is loaded - use /mi_load."
																																																								)
																																																						);

																																																						return 0;
																																																					}

																																																					String axis =
																																																							StringArgumentType.getString(
																																																									context,
																																																									"axis"
																																																							)
																																																									.toLowerCase();

																																																					int layerNumberStart =
																																																							IntegerArgumentType.getInteger(
																																																									context,
																																																									"start_layer"
																																																							);

																																																					int layerStart =
																																																							layerNumberStart - 1;

																																																					int valueMin =
																																																							IntegerArgumentType.getInteger(
																																																									context,
																																																									"value_min"
																																																							);

																																																					int valueMax =
																																																							IntegerArgumentType.getInteger(
																																																									context,
																																																									"value_max"
																																																							);

																																																					// Here n_layers is parsed with integer(1), so no
																																																					// separate zero check is needed.
																																																					int nLayers =
																																																							IntegerArgumentType.getInteger(
																																																									context,
																																																									"n_layers"
																																																							);

																																																					String selection =
																																																							StringArgumentType.getString(
																																																									context,
																																																									"selection"
																																																							)
																																																									.toLowerCase();

																																																					int connectivity =
																																																							IntegerArgumentType.getInteger(
																																																									context,
																																																									"connectivity"
																																																							);

																																																					int minSize =
																																																							IntegerArgumentType.getInteger(
																																																									context,
																																																									"min_size"
																																																							);

																																																					int centerRadius =
																																																							IntegerArgumentType.getInteger(
																																																									context,
																																																									"center_radius"
																																																							);

																																																					BlockInput block =
																																																							BlockStateArgument.getBlock(
																																																									context,
																																																									"block"
																																																							);

																																																					boolean upwards =
																																																							BoolArgumentType.getBool(
																																																									context,
																																																									"upwards"
																																																							);

																																																					// The same connectivity and mode checks as in
																																																					// /mi_layer_central, done before any slice is read.
																																																					if (
																																																							connectivity != 4
																																																									&&
																																																									connectivity != 8
																																																					) {
																																																						context.getSource().sendFailure(
																																																								Component.literal(
																																																										"Connectivity must be 4 or 8."
																																																								)
																																																						);

																																																						return 0;
																																																					}

																																																					if (
																																																							!selection.equals("center")
																																																									&& !selection.equals("largest")
																																																									&& !selection.equals("largest_near_center")
																																																					) {
																																																						context.getSource().sendFailure(
																																																								Component.literal(
																																																										"Selection must be center, largest or largest_near_center."
																																																								)
																																																						);

																																																						return 0;
																																																					}

																																																					int axisSize1;
																																																					int axisSize2;
																																																					int axisSize3;

																																																					switch (axis) {
																																																						case "x" -> {
																																																							axisSize1 = img.sizeX;
																																																							axisSize2 = img.sizeY;
																																																							axisSize3 = img.sizeZ;
																																																						}

																																																						case "y" -> {
																																																							axisSize1 = img.sizeY;
																																																							axisSize2 = img.sizeX;
																																																							axisSize3 = img.sizeZ;
																																																						}

																																																						case "z" -> {
																																																							axisSize1 = img.sizeZ;
																																																							axisSize2 = img.sizeX;
																																																							axisSize3 = img.sizeY;
																																																						}

																																																						default -> {
																																																							context.getSource().sendFailure(
																																																									Component.literal(
																																																											"Invalid axis. Use x, y or z."
																																																									)
																																																							);

																																																							return 0;
																																																						}
																																																					}

																																																					// Same range rule as /mi_layers: start index plus
																																																					// count must not run past the number of slices on
																																																					// the axis.
																																																					if (
																																																							layerStart < 0 ||
																																																									layerStart + nLayers > axisSize1
																																																					) {
																																																						context.getSource().sendFailure(
																																																								Component.literal(
																																																										"Requested layers exceed image bounds. Axis " + axis + " has " + axisSize1 + " layers."
																																																								)
																																																						);

																																																						return 0;
																																																					}

																																																					context.getSource().sendSuccess(
																																																							() -> Component.literal(
																																																									"Processing " + nLayers + " layers from " + layerNumberStart + " along " + axis + " axis."
																																																							),
																																																							false
																																																					);

																																																					// blockPosition rounds down to the block grid; the
																																																					// stack starts at the player's block height.
																																																					BlockPos playerPos =
																																																							Objects.requireNonNull(
																																																									context.getSource().getPlayer()
																																																							).blockPosition();

																																																					ServerLevel world =
																																																							context.getSource().getLevel();

																																																					int baseY =
																																																							playerPos.getY();

																																																					int totalBlocksPlaced = 0;

																																																					try {
																																																						// Each pass builds a mask, selects a component and
																																																						// places it before moving on to the next slice.
																																																						for (int offset = 0; offset < nLayers; offset++) {
																																																							int worldY =
																																																									baseY + offset;

																																																							// Same ordering rule as /mi_layers: with upwards
																																																							// false the last slice of the range goes at the
																																																							// bottom.
																																																							int layer =
																																																									upwards
																																																											? layerStart + offset
																																																											: layerStart + (nLayers - 1 - offset);

																																																							// A fresh mask per slice means the component is
																																																							// chosen independently on each layer, so the kept
																																																							// region can move, change size or vanish from one
																																																							// layer to the next.
																																																							boolean[][] mask =
																																																									new boolean[axisSize2][axisSize3];

																																																							for (int i = 0; i < axisSize2; i++) {
																																																								for (int j = 0; j < axisSize3; j++) {
																																																									double value =
																																																											switch (axis) {
																																																												case "x" -> img.get(layer, i, j);
																																																												case "y" -> img.get(i, layer, j);
																																																												case "z" -> img.get(i, j, layer);
																																																												default -> throw new IllegalStateException();
																																																											};

																																																									mask[i][j] =
																																																											value > valueMin && value < valueMax;
																																																								}
																																																							}

																																																							// The same selection settings apply to every layer,
																																																							// but the choice is made again for each one.
																																																							boolean[][] central =
																																																									findCentralComponent(
																																																											mask,
																																																											selection,
																																																											connectivity,
																																																											minSize,
																																																											centerRadius
																																																									);

																																																							// A per-layer count is kept alongside the total so
																																																							// each layer can be reported.
																																																							int blocksPlacedThisLayer = 0;

																																																							for (int i = 0; i < axisSize2; i++) {
																																																								for (int j = 0; j < axisSize3; j++) {
																																																									if (central[i][j]) {
																																																										BlockPos bp =
																																																												new BlockPos(
																																																														playerPos.getX() - i,
																																																														worldY,
																																																														playerPos.getZ() - j
																																																												);

																																																										block.place(
																																																												world,
																																																												bp,
																																																												Block.UPDATE_CLIENTS
																																																										);

																																																										blocksPlacedThisLayer++;
																																																									}
																																																								}
																																																							}

																																																							totalBlocksPlaced += blocksPlacedThisLayer;

																																																							// Converted back to the 1-based numbering used when
																																																							// typing the command; this is the slice index, not
																																																							// the world height.
																																																							int layerDisplay =
																																																									layer + 1;

																																																							int finalBlocksPlacedThisLayer =
																																																									blocksPlacedThisLayer;

																																																							// One progress message per layer, including layers
																																																							// where nothing was kept.
																																																							context.getSource().sendSuccess(
																																																									() -> Component.literal(
																																																											"Layer " + layerDisplay + ": " + finalBlocksPlacedThisLayer + " blocks."
																																																									),
																																																									false
																																																							);
																																																						}
																																																					} catch (Exception e) {
																																																						LOGGER.error(
																																																								"Error while processing central-component layers", e
																																																						);

																																																						context.getSource().sendFailure(
																																																								Component.literal(
																																																										"Failed: " + e.getClass().getSimpleName() + ": " + e.getMessage()
																																																								)
																																																						);

																																																						return 0;
																																																					}

																																																					int finalTotalBlocksPlaced =
																																																							totalBlocksPlaced;

																																																					context.getSource().sendSuccess(
																																																							() -> Component.literal(
																																																									"Finished. Placed " + finalTotalBlocksPlaced + " blocks in " + nLayers + " layers."
																																																							),
																																																							false
																																																					);

																																																					return 1;
																																																				})
																																																)
																																												)
																																								)
																																				)
																																)
																												)
																								)
																				)
																)
												)
								)
				)
		);


		// This registration of /mi_layers_auto_color takes no block argument: each voxel's block
		// is chosen from the heat palette by where its value falls between value_min and
		// value_max.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_layers_auto_color")
								.requires(source -> source.hasPermission(2))
								.then(
										Commands.argument(
														"axis",
														StringArgumentType.word()
												)
												.suggests((context, builder) -> {
													builder.suggest("x");
													builder.suggest("y");
													builder.suggest("z");

													return builder.buildFuture();
												})
												.then(
														Commands.argument(
																		"start_layer",
																		IntegerArgumentType.integer(1)
																)
																.then(
																		Commands.argument(
																						"value_min",
																						IntegerArgumentType.integer()
																				)
																				.then(
																						Commands.argument(
																										"value_max",
																										IntegerArgumentType.integer()
																								)
																								.then(
																										Commands.argument(
																														"n_layers",
																														IntegerArgumentType.integer(1)
																												)
																												.then(
																														Commands.argument(
																																		"n_colors",
																																		IntegerArgumentType.integer(2, 7)
																																)
																																.then(
																																		Commands.argument(
																																						"upwards",
																																						BoolArgumentType.bool()
																																				)
																																				.executes(context -> {
																																					// Nothing loaded is reported as a failure with a
																																					// return of 0.
																																					if (img == null) {
																																						context.getSource().sendFailure(
																																								Component.literal(
																																										"Nothing is loaded - use /mi_load command"
																																								)
																																						);

																																						return 0;
																																					}

																																					String axis =
																																							StringArgumentType.getString(
																																									context,
																																									"axis"
																																							)
																																									.toLowerCase();

																																					int layerNumber =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"start_layer"
																																							);

																																					int layerStart =
																																							layerNumber - 1;

																																					int valueMin =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"value_min"
																																							);

																																					int valueMax =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"value_max"
																																							);

																																					int nLayers =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"n_layers"
																																							);

																																					// The parser limits n_colors to 2..7, which matches
																																					// the seven-entry palette.
																																					int nColors =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"n_colors"
																																							);

																																					boolean upwards =
																																							BoolArgumentType.getBool(
																																									context,
																																									"upwards"
																																							);

																																					int axisSize1;
																																					int axisSize2;
																																					int axisSize3;

																																					switch (axis) {
																																						case "x" -> {
																																							axisSize1 = img.sizeX;
																																							axisSize2 = img.sizeY;
																																							axisSize3 = img.sizeZ;
																																						}

																																						case "y" -> {
																																							axisSize1 = img.sizeY;
																																							axisSize2 = img.sizeX;
																																							axisSize3 = img.sizeZ;
																																						}

																																						case "z" -> {
																																							axisSize1 = img.sizeZ;
																																							axisSize2 = img.sizeX;
																																							axisSize3 = img.sizeY;
																																						}

																																						default -> {
																																							context.getSource().sendFailure(
																																									Component.literal(
																																											"Invalid axis. Use x, y or z."
																																									)
																																							);

																																							return 0;
																																						}
																																					}

																																					// Same range rule as /mi_layers; n_layers is at
																																					// least 1 here by its parser.
																																					if (
																																							layerStart < 0 ||
																																									layerStart + nLayers > axisSize1
																																					) {
																																						context.getSource().sendFailure(
																																								Component.literal(
																																										"Requested layers exceed image bounds. Axis " + axis + " has " + axisSize1 + " layers."
																																								)
																																						);

																																						return 0;
																																					}

																																					context.getSource().sendSuccess(
																																							() -> Component.literal(
																																									"Placing " + nLayers + " layers from " + layerNumber + " along " + axis + " axis."
																																							),
																																							false
																																					);

																																					BlockPos playerPos =
																																							Objects.requireNonNull(
																																									context.getSource().getPlayer()
																																							).blockPosition();

																																					ServerLevel world =
																																							context.getSource().getLevel();

																																					int baseY =
																																							playerPos.getY();

																																					int blocksPlaced = 0;

																																					try {
																																						// Layers stack upward from the player's block
																																						// height, and upwards only picks the slice order, as
																																						// in /mi_layers.
																																						for (int offset = 0; offset < nLayers; offset++) {
																																							int worldY =
																																									baseY + offset;

																																							int layer =
																																									upwards
																																											? layerStart + offset
																																											: layerStart + (nLayers - 1 - offset);

																																							for (int i = 0; i < axisSize2; i++) {
																																								for (int j = 0; j < axisSize3; j++) {
																																									double value =
																																											switch (axis) {
																																												case "x" -> img.get(layer, i, j);
																																												case "y" -> img.get(i, layer, j);
																																												case "z" -> img.get(i, j, layer);
																																												default -> throw new IllegalStateException();
																																											};

																																									// Passing this open range means value_max -
																																									// value_min is positive whenever getScaleColorBlock
																																									// is called, so its division is always defined.
																																									if (value > valueMin && value < valueMax) {
																																										BlockPos bp =
																																												new BlockPos(
																																														playerPos.getX() - i,
																																														worldY,
																																														playerPos.getZ() - j
																																												);

																																										// The colour depends only on the voxel value and the
																																										// two bounds, so equal values get the same block on
																																										// every layer.
																																										Block block =
																																												getScaleColorBlock(
																																														valueMin,
																																														valueMax,
																																														value,
																																														nColors
																																												);

																																										// Without a BlockInput the block's default state is
																																										// set directly, again with only the client update
																																										// flag.
																																										world.setBlock(
																																												bp,
																																												block.defaultBlockState(),
																																												Block.UPDATE_CLIENTS
																																										);

																																										blocksPlaced++;
																																									}
																																								}
																																							}
																																						}
																																					} catch (Exception e) {
																																						LOGGER.error(
																																								"Error while placing auto-colored medical image layers",
																																								e
																																						);

																																						context.getSource().sendFailure(
																																								Component.literal(
																																										"Failed: " + e.getClass().getSimpleName() + ": " + e.getMessage()
																																								)
																																						);

																																						return 0;
																																					}

																																					int finalBlocksPlaced =
																																							blocksPlaced;

																																					context.getSource().sendSuccess(
																																							() -> Component.literal(
																																									"Finished. Placed " + finalBlocksPlaced + " blocks."
																																							),
																																							false
																																					);

																																					return 1;
																																				})
																																)
																												)
																								)
																				)
																)
												)
								)
				)
		);

		// This registration builds the same literal and argument names as the one above, but its
		// handler differs: it anchors on the raw player position, can stack downward in the world,
		// and sends no block count.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(
						Commands.literal("mi_layers_auto_color")
								.requires(source -> source.hasPermission(2))
								.then(
										Commands.argument(
														"axis",
														StringArgumentType.word()
												)
												.suggests((context, builder) -> {
													builder.suggest("x");
													builder.suggest("y");
													builder.suggest("z");
													return builder.buildFuture();
												})
												.then(
														Commands.argument(
																		"start_layer",
																		IntegerArgumentType.integer(1)
																)
																.then(
																		Commands.argument(
																						"value_min",
																						IntegerArgumentType.integer()
																				)
																				.then(
																						Commands.argument(
																										"value_max",
																										IntegerArgumentType.integer()
																								)
																								.then(
																										Commands.argument(
																														"n_layers",
																														IntegerArgumentType.integer()
																												)
																												.then(
																														Commands.argument(
																																		"n_colors",
																																		IntegerArgumentType.integer(2, 7)
																																)
																																.then(
																																		Commands.argument(
																																						"upwards",
																																						BoolArgumentType.bool()
																																				)
																																				.executes(context -> {
																																					// Nothing loaded is reported as a plain message with
																																					// a return of 1.
																																					if (img == null) {
																																						context.getSource().sendSuccess(
																																								() -> Component.literal(
																																										"Nothing is loaded - use /mi_load command"
																																								),
																																								false
																																						);
																																						return 1;
																																					}

																																					String axis =
																																							StringArgumentType.getString(
																																									context,
																																									"axis"
																																							)
																																									.toLowerCase();

																																					int layer_1_based =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"start_layer"
																																							);

																																					int layer =
																																							layer_1_based - 1;

																																					int valueMin =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"value_min"
																																							);

																																					int valueMax =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"value_max"
																																							);

																																					// n_layers has no lower bound here. With n of 0 or
																																					// below the range check passes and the loop below
																																					// never runs, so only the finish message is sent.
																																					int n =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"n_layers"
																																							);

																																					int n_colors =
																																							IntegerArgumentType.getInteger(
																																									context,
																																									"n_colors"
																																							);

																																					boolean upwards =
																																							BoolArgumentType.getBool(
																																									context,
																																									"upwards"
																																							);

																																					int axisSize1;
																																					int axisSize2;
																																					int axisSize3;

																																					switch (axis) {
																																						case "x" -> {
																																							axisSize1 = img.sizeX;
																																							axisSize2 = img.sizeY;
																																							axisSize3 = img.sizeZ;
																																						}

																																						case "y" -> {
																																							axisSize1 = img.sizeY;
																																							axisSize2 = img.sizeX;
																																							axisSize3 = img.sizeZ;
																																						}

																																						case "z" -> {
																																							axisSize1 = img.sizeZ;
																																							axisSize2 = img.sizeX;
																																							axisSize3 = img.sizeY;
																																						}

																																						default -> {
																																							context.getSource().sendFailure(
																																									Component.literal(
																																											"Invalid axis. Use x, y or z."
																																									)
																																							);

																																							return 0;
																																						}
																																					}

																																					// Same upper-bound rule: layer + n must not exceed
																																					// the number of slices on the axis.
																																					if (
																																							layer < 0 ||
																																									layer + n > axisSize1
																																					) {
																																						context.getSource().sendFailure(
																																								Component.literal(
																																										"Requested layers exceed image bounds. Axis " + axis + " has " + axisSize1 + " layers."
																																								)
																																						);

																																						return 0;
																																					}

																																					context.getSource().sendSuccess(
																																							() -> Component.literal(
																																									"Placing %d layers from %d along %s axis.".formatted(
																																											n,
																																											layer_1_based,
																																											axis
																																									)
																																							),
																																							false
																																					);

																																					// Vec3 position is used rather than blockPosition;
																																					// the (int) casts truncate toward zero.
																																					Vec3 pos =
																																							Objects.requireNonNull(
																																									context.getSource().getPlayer()
																																							).position();

																																					ServerLevel world =
																																							context.getSource().getLevel();

																																					// Slices are always read in ascending order; upwards
																																					// changes only the direction in which the world
																																					// height moves.
																																					for (int l = layer; l < layer + n; l++) {
																																						int layerOffset = l - layer;

																																						// With the player at Y 64 and n = 3, upwards gives
																																						// heights 64, 65, 66 and downwards gives 64, 63, 62,
																																						// both for slices layer, layer+1, layer+2.
																																						int worldY =
																																								upwards
																																										? (int) pos.y + layerOffset
																																										: (int) pos.y - layerOffset;

																																						for (int i = 0; i < axisSize2; i++) {
																																							for (int j = 0; j < axisSize3; j++) {
																																								// The try wraps each single voxel read; a wrapped
																																								// IOException is not caught again, so it aborts the
																																								// whole command with the blocks placed so far left
																																								// standing.
																																								try {
																																									double value =
																																											switch (axis) {
																																												case "x" -> img.get(l, i, j);
																																												case "y" -> img.get(i, l, j);
																																												case "z" -> img.get(i, j, l);
																																												default -> throw new IllegalStateException();
																																											};

																																									if (value > valueMin && value < valueMax) {
																																										BlockPos bp =
																																												new BlockPos(
																																														(int) pos.x - i,
																																														worldY,
																																														(int) pos.z - j
																																												);

																																										// Same colour rule as the registration above, with
																																										// n_colors passed as typed.
																																										Block block =
																																												getScaleColorBlock(
																																														valueMin,
																																														valueMax,
																																														value,
																																														n_colors
																																												);

																																										world.setBlock(
																																												bp,
																																												block.defaultBlockState(),
																																												Block.UPDATE_CLIENTS
																																										);
																																									}
																																								} catch (IOException e) {
																																									throw new RuntimeException(e);
																																								}
																																							}
																																						}
																																					}

																																					// The closing message goes to the player as a system
																																					// message and carries no block count, so a player
																																					// source is needed here too.
																																					Objects.requireNonNull(
																																							context.getSource().getPlayer()
																																					).sendSystemMessage(
																																							Component.literal(
																																									"Finished placing blocks"
																																							)
																																					);

																																					return 1;
																																				})
																																)
																												)
																								)
																				)
																)
												)
								)
				)
		);

		// Logged once, after every command callback has been registered.
		LOGGER.info(
				"MedicalImages loaded!"
		);
	}

	/**
	 * Seven blocks ordered from blue through light blue, green, yellow, orange and red to black;
	 * getScaleColorBlock always returns one of them, with indices 0 to 6.
	 */
	private static final Block[] HEAT_SCALE = {
			Blocks.CONCRETE.blue(),
			Blocks.CONCRETE.lightBlue(),
			Blocks.CONCRETE.green(),
			Blocks.CONCRETE.yellow(),
			Blocks.CONCRETE.orange(),
			Blocks.CONCRETE.red(),
			Blocks.CONCRETE.black(),
	};

	// Splits the [min, max] range into nColors steps spread evenly over the heat palette.
	private static Block getScaleColorBlock(
			int min,
			int max,
			double value,
			int nColors
	) {
		// The clamp keeps direct callers inside 2..7 as the parsers do, and makes sure nColors - 1
		// below is never zero.
		nColors =
				Math.clamp(
						nColors,
						2,
						7
				);

		// value is a double, so this is floating division: with min 0, max 1000 and value 250 the
		// result is 0.25.
		double normalized =
				(value - min) / (max - min);

		// Values outside [min, max] are pulled to the ends of the scale, so anything below min
		// takes the first colour and anything above max the last.
		normalized =
				Math.clamp(
						normalized,
						0.0,
						1.0
				);

		// Splits [0, 1] into nColors equal steps: 0.25 with 4 colours gives floor(1.0) = step 1,
		// and 0.74 gives floor(2.96) = step 2.
		int colorStep =
				(int) Math.floor(
						normalized * nColors
				);

		// Only a normalized value of exactly 1.0 gives nColors, which has no step of its own, so
		// it joins the top step.
		if (colorStep == nColors) {
			colorStep = nColors - 1;
		}

		// Spreads the steps across all seven palette slots with rounding: 4 colours map steps 0..3
		// to slots 0, 2, 4, 6 (blue, green, orange, black); 5 colours map 0..4 to 0, 2, 3, 5, 6,
		// since Math.round rounds 1.5 up to 2 and 4.5 up to 5.
		int paletteIndex =
				(int) Math.round(
						colorStep * 6.0 /
								(nColors - 1)
				);

		// The index is always within 0..6, because colorStep is at most nColors - 1 and the scale
		// factor maps that onto 6.
		return HEAT_SCALE[
				paletteIndex
				];
	}

	// Labels the connected regions of the mask and keeps only the one chosen by the selection mode.
	private static boolean[][] findCentralComponent(
			boolean[][] mask, String selection, int connectivity, int minSize,
			int centerRadius
	) {
		// The first dimension of the mask is the width and the second the height. mask[0] is read,
		// so the mask must have at least one row.
		int width =
				mask.length;
		int height =
				mask[0].length;
		boolean[][] visited =
				new boolean[width][height];
		// The geometric center in index space; for a width of 512 it is 255.5, so no pixel lies
		// exactly on it and every distance is positive.
		double centerX =
				(width - 1) / 2.0;
		double centerY =
				(height - 1) / 2.0;
		// Four orthogonal neighbours, used when connectivity is 4.
		int[][] directions4 =
				{{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
		// All eight surrounding pixels, diagonals included; any connectivity other than 4 selects
		// these, but callers only pass 4 or 8.
		int[][] directions8 =
				{{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
		// With 8 neighbours, two pixels touching only at a corner join one component; with 4 they
		// stay separate.
		int[][] directions =
				(connectivity == 4) ? directions4 : directions8;
		// Null means no component has been accepted yet; if it is still null at the end, the
		// result is all false.
		List<int[]> bestComponent =
				null;
		double bestDistance =
				Double.POSITIVE_INFINITY;
		// Starting at -1 lets the first component that passes minSize win in the size-based modes,
		// even if it is small.
		int bestSize =
				-1;
		// Squared so it can be compared with squared distances without a square root: a radius of
		// 10 becomes 100.
		double maximumCenterDistanceSquared =
				centerRadius * centerRadius;

		// Seeds are taken in x-major scan order. Since every comparison below is strict, a tie
		// keeps the component whose seed was found first.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (!mask[x][y] || visited[x][y]) {
					continue;
				}

				List<int[]> component =
						new ArrayList<>();
				ArrayDeque<int[]> stack =
						new ArrayDeque<>();
				// A pixel is marked visited when it is queued, not when it is taken out, so it
				// joins the component only once even if several neighbours reach it.
				stack.addLast(new int[]{x, y});
				visited[x][y] = true;

				double componentDistance =
						Double.POSITIVE_INFINITY;

				while (!stack.isEmpty()) {
					// removeFirst together with addLast makes this a FIFO queue, so the region is
					// explored breadth-first; the order does not change which pixels end up in the
					// component.
					int[] p =
							stack.removeFirst();
					int px =
							p[0];
					int py =
							p[1];

					// Each pixel's coordinate array is stored, and later copied into the result.
					component.add(p);

					double dx =
							px - centerX;
					double dy =
							py - centerY;
					// Squared Euclidean distance to the center. The component keeps its smallest
					// value, which belongs to its closest pixel, not its centroid: with center
					// (49.5, 49.5), pixel (45, 49) gives 4.5² + 0.5² = 20.5.
					double distance =
							dx * dx + dy * dy;

					if (distance < componentDistance) {
						componentDistance = distance;
					}

					for (int[] direction : directions) {
						int nx =
								px + direction[0];
						int ny =
								py + direction[1];

						// Only in-bounds, unvisited pixels that are true in the mask are queued.
						if (
								nx >= 0 &&
										nx < width &&
										ny >= 0 &&
										ny < height &&
										!visited[nx][ny] &&
										mask[nx][ny]
						) {
							visited[nx][ny] =
									true;
							stack.addLast(
									new int[]{nx, ny}
							);
						}
					}
				}

				// Components smaller than minSize are dropped before they compete in any mode:
				// with minSize 20, a 19-pixel region can't be chosen even if it covers the center.
				if (component.size() < minSize) {
					continue;
				}

				switch (selection) {
					// Picks the component whose closest pixel is nearest to the center; its size
					// plays no part beyond the minSize filter.
					case "center" -> {
						if (componentDistance < bestDistance) {
							bestDistance =
									componentDistance;
							bestComponent =
									component;
						}
					}

					// Picks the most pixels; with equal sizes the first one found stays.
					case "largest" -> {
						if (component.size() > bestSize) {
							bestSize =
									component.size();
							bestComponent =
									component;
						}
					}

					// centerRadius 0 turns off the distance limit, which makes this mode act like
					// largest. Otherwise the closest pixel must lie within the radius: 20.5 passes
					// a radius of 5 (25) but fails a radius of 4 (16).
					case "largest_near_center" -> {
						boolean nearCenter =
								centerRadius == 0 ||
										componentDistance <=
												maximumCenterDistanceSquared;

						// bestDistance is recorded here but not used for ranking in this mode;
						// only size decides among the components near the center.
						if (nearCenter && component.size() > bestSize) {
							bestSize =
									component.size();
							bestDistance =
									componentDistance;
							bestComponent =
									component;
						}
					}

					// Callers validate the mode first; a direct call with any other string throws
					// as soon as a component passes the size filter.
					default -> throw new IllegalArgumentException(
							"Unknown component selection mode: " + selection
					);
				}
			}
		}

		// The result is a new array, so the caller's mask is left unchanged.
		boolean[][] result =
				new boolean[width][height];

		if (bestComponent != null) {
			for (int[] p : bestComponent) {
				result[p[0]][p[1]] = true;
			}
		}

		return result;
	}

	/**
	 * Shows only the tail of a UID: a 30-character UID becomes "..." followed by its last 16
	 * characters, while UIDs of 16 characters or fewer are returned unchanged.
	 */
	private static String shortUid(String uid) {
		if (uid == null || uid.isBlank()) return "?";
		int max = 16;
		if (uid.length() <= max) return uid;
		return "..." + uid.substring(uid.length() - max);
	}
}
