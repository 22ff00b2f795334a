#!/bin/bash
# Fails unless the R.java that aapt generated ($1) declares exactly the ids of the committed
# dm/R.java ($2): the same class, name and value for every int.
ids() {
    awk '/ class [A-Za-z_]+ *\{/ { c = $(NF - 1) }
         /public static final int / { sub(/.*public static final int /, ""); sub(/;.*/, ""); print c "." $0 }' "$1" | sort
}
if [ -s "$2" ] && diff <(ids "$1") <(ids "$2"); then
    echo "R ids match $2"
    exit 0
fi
echo "R ids differ from $2 (< generated, > committed)" >&2
exit 1
