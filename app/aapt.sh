#!/usr/bin/env bash
# Compiles the app's res/ together with the res/ of every AAR dependency with aapt (v1):
#   - R.java for the app package and (--extra-packages) for every library package that has resources
#   - a resources .ap_ (binary resources + AndroidManifest.xml) for Robolectric
# Usage: aapt.sh AAR_DIR APP_RES_DIR MANIFEST ASSETS_DIR GEN_SRC_DIR OUT_DIR ANDROID_JAR [APP_EXTRA_PACKAGES]
#   AAR_DIR holds one unpacked AAR per sub-directory (res/, AndroidManifest.xml, R.txt)
#   ANDROID_JAR: framework resources to link against (any zip with a resources.arsc)
#   APP_EXTRA_PACKAGES: colon-separated packages of the app's own code that read the app's R under their name
set -euo pipefail
AARS=$1 APP_RES=$2 MANIFEST=$3 ASSETS=$4 GEN=$5 OUT=$6 ANDROID_JAR=$7 APP_EXTRA=${8:-}
HERE=$(cd "$(dirname "$0")" && pwd)
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null 2>&1 || { echo "aapt.sh: '$AAPT' not found (apt-get install -y aapt)" >&2; exit 1; }
[ -f "$ANDROID_JAR" ] || { echo "aapt.sh: $ANDROID_JAR missing" >&2; exit 1; }

rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT"
res_args=(-S "$APP_RES")          # first -S wins: the app overrides its libraries
pkgs=(${APP_EXTRA//:/ })
lib_res=()
for d in "$AARS"/*/; do             # glob order = alphabetical by artifactId
  d=${d%/}
  if [ -d "$d/res" ]; then
    lib_res+=("$d/res")
  fi
  if [ -s "$d/R.txt" ]; then        # the library has resources of its own -> its classes use <package>.R
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done

# AAR resources are written for aapt2; make them digestible for aapt v1
if [ ${#lib_res[@]} -gt 0 ]; then
  for r in "${lib_res[@]}"; do rm -rf "$r"/navigation*; done     # no 'navigation' resource type in aapt v1
  find "${lib_res[@]}" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # ^ <id/> tag; re-declared format of an android: attr; a fraction in <dimen>: all errors in aapt v1
  find "${lib_res[@]}" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    # ^ aapt v1 does not accept a reference to an id that is declared later in the same layout
  find "${lib_res[@]}" -name '*.xml' -print0 | xargs -0 perl "$HERE/inline-macros.pl"
    # ^ <macro> (material >= 1.7) is aapt2-only: inline @macro/ references
  for r in "${lib_res[@]}"; do [ -n "$(ls -A "$r")" ] && res_args+=(-S "$r"); done
fi
asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$ANDROID_JAR" "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
