#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs, makes R with aapt and writes kotlinc's arguments.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/gen; mkdir -p $T/aar-x $T/gen $T/classes $T/test-classes
res=(); pkgs=()
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    if [ $scope = compile ] && [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e 's/<id name=/<item type="id" name=/g; s/(<attr) format="[^"]*" (name="android:)/$1 $2/g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
      res+=(-S "$d/res")
      [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -J $T/gen --extra-packages "$extra" -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
find $T/test-classes -path '*META-INF*' -name '*.kotlin_module' -delete
# kotlinc 1.7 rejects android-all's newer Kotlin module files: it gets a copy without them.
all=$(tr ':' '\n' < $T/main.cp | grep '/android-all-')
cp "$all" $T/android-all.jar; zip -qd $T/android-all.jar 'META-INF/*.kotlin_module' || true
cp_of() { tr ':' '\n' < $T/$1.cp | grep -v -e '\.aar$' -e '/android-all-' | paste -sd:; }
common="-no-stdlib -no-reflect -jvm-target 1.8 -Xnullability-annotations=@android.annotation:warn"
cat > $T/kotlinc-main.args <<ARGS
$common -d $T/kotlin-main -cp $T/android-all.jar:$T/classes:$(cp_of main)
-P plugin:org.jetbrains.kotlin.android:package=com.galvivik.pro,plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res
src/main/java stubs
ARGS
cat > $T/kotlinc-test.args <<ARGS
$common -Xfriend-paths=$T/classes -d $T/kotlin-test -cp $T/android-all.jar:$T/classes:$T/test-classes:$(cp_of test)
src/test/java
ARGS
