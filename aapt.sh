#!/bin/bash
# Unpacks the support library AARs and generates R with Debian's aapt (see shared/BUILD.md).
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/gen
mkdir -p $T/aar-x $T/gen $T/classes $T/test-classes
RES=()
PKGS=()
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar-x/$name
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	out=$T/classes
	case "$name" in
		*monitor*|*espresso*) out=$T/test-classes ;;
	esac
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$out"
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		RES+=(-S "$dir/res")
		PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
	-A src/main/assets --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
	-I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
