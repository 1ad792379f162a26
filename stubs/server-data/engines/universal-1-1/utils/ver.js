universal
1
1
