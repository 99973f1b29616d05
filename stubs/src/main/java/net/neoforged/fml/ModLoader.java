// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.neoforged.fml;

import java.io.IOException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Host side: loads mods the way the loader does. Each place on the class path holding
 * META-INF/neoforge.mods.toml is scanned for @Mod classes whose id the file declares and whose
 * dist matches; each is constructed with the mod bus, then the registration events are posted.
 */
public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private ModLoader() {
    }

    public static IEventBus load(Dist dist) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            List<String> modIds = declaredModIds(new String(toml.openStream().readAllBytes()));
            for (String className : classNames(toml)) {
                Class<?> type = Class.forName(className, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null || !Arrays.asList(mod.dist()).contains(dist)) {
                    continue;
                }
                if (!modIds.contains(mod.value())) {
                    throw new IllegalStateException("@Mod " + mod.value() + " is not declared in " + toml);
                }
                // Needs a public constructor taking only the mod bus, while NeoForge's loader also
                // accepts constructors that take the mod container or the dist.
                type.getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent(KeyMapping::register));
        }
        return modBus;
    }

    private static List<String> declaredModIds(String toml) {
        List<String> ids = new ArrayList<>();
        for (String section : toml.split("\\[\\[")) {
            Matcher matcher = MOD_ID.matcher(section);
            // Reads ids with a regex, not a TOML parser, so only double-quoted modId values in
            // [[mods]] sections are found, where NeoForge accepts any valid TOML.
            if (section.startsWith("mods]]") && matcher.find()) {
                ids.add(matcher.group(1));
            }
        }
        return ids;
    }

    private static List<String> classNames(URL toml) throws Exception {
        String location = toml.toString();
        if (location.startsWith("jar:")) {
            try (FileSystem jar = FileSystems.newFileSystem(Path.of(new URL(location.substring(4, location.indexOf("!/"))).toURI()))) {
                return classNamesUnder(jar.getPath("/"));
            }
        }
        return classNamesUnder(Path.of(toml.toURI()).getParent().getParent());
    }

    private static List<String> classNamesUnder(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(path -> root.relativize(path).toString())
                    .filter(name -> name.endsWith(".class") && !name.contains("-"))
                    .map(name -> name.substring(0, name.length() - 6).replace('/', '.').replace('\\', '.'))
                    .toList();
        }
    }
}
