#!/bin/bash
# Maven can't put an .aar on a classpath. This unpacks the .aar files that Maven copied to $1:
# their classes go into the class output $2, and their resources, after ours, go through Debian's
# aapt, which writes R.java for this app and each .aar's package, and $3/resources.ap_.
set -e
aars=$1 classes=$2 target=$3
mkdir -p "$classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] || continue
  # Debian's aapt rejects <id name="..."/>; <item type="id" .../> declares the same id.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk
