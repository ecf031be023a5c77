select count(*)
from {prefix}{table}
